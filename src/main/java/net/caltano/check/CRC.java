package net.caltano.check;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Adds a checksum of a request's parameters, so the server can see they arrived whole.
 */
public class CRC {
    /**
     * Puts "crc": the CRC32, in decimal, of "k1=v1&k2=v2…" over the parameters sorted by name.
     */
    public static void addChecksum(Context context, Map<String, String> params) {
        CRC32 crc = new CRC32();
        crc.update(RequestSigner.join(params).getBytes(StandardCharsets.UTF_8));
        params.put("crc", Long.toString(crc.getValue()));
    }
}
