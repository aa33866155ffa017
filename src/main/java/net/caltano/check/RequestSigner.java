package net.caltano.check;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

import net.caltano.conf.AppConfig;
import net.caltano.util.HashUtils;

/**
 * Signs a request's parameters with the app's key.
 */
public class RequestSigner {
    /**
     * Puts "ts", the current time in seconds, and then "sign": the MD5 of "k1=v1&k2=v2…" over the
     * parameters (ts included) sorted by name, followed by AppConfig.signKey.
     */
    public static void sign(Context context, Map<String, String> params) {
        params.put("ts", Long.toString(System.currentTimeMillis() / 1000));
        params.put("sign", HashUtils.hash(join(params) + AppConfig.signKey));
    }

    /**
     * "k1=v1&k2=v2…" with the names in sorted order.
     */
    static String join(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0)
                text.append('&');
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }
}
