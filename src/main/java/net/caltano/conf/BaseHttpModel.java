package net.caltano.conf;

import android.content.Context;
import android.net.Uri;

import org.apache.http.cookie.Cookie;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A SharedPrefsModel that also keeps the server's cookies, one set per host, so a session cookie
 * set at login goes with the later requests to that host.
 */
public class BaseHttpModel extends SharedPrefsModel {
    protected Context appContext;

    public BaseHttpModel(Context context, String name) {
        super(context, name);
        appContext = context.getApplicationContext();
    }

    private String cookieKey(String url) {
        return "cookies:" + Uri.parse(url).getHost();
    }

    /**
     * Returns the cookies saved for the url's host by name, empty when there are none.
     */
    public Map<String, String> loadCookies(String url) {
        Map<String, String> cookies = new LinkedHashMap<>();
        String value = (String) get(cookieKey(url));
        if (value != null) {
            // Stored as "name=value; name2=value2".
            for (String pair : value.split("; ")) {
                int idx = pair.indexOf('=');
                cookies.put(pair.substring(0, idx), pair.substring(idx + 1));
            }
        }
        return cookies;
    }

    /**
     * Merges the cookies of a response into those saved for the url's host. An expired cookie is
     * removed.
     */
    public void saveCookies(List<Cookie> cookies, String url) {
        Map<String, String> saved = loadCookies(url);
        Date now = new Date();
        for (Cookie cookie : cookies) {
            if (cookie.isExpired(now))
                saved.remove(cookie.getName());
            else
                saved.put(cookie.getName(), cookie.getValue());
        }
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, String> entry : saved.entrySet()) {
            if (value.length() > 0)
                value.append("; ");
            value.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // put with null removes the key once no cookie is left.
        put(cookieKey(url), value.length() > 0 ? value.toString() : null);
    }
}
