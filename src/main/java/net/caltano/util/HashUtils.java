/*
 * Turns text into the 32-character lower-case hex MD5 of its UTF-8 bytes, which DeviceInfo.getHid
 * uses for the hardware id.
 */
package net.caltano.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x writes each byte as two zero-padded unsigned digits: -1 gives "ff" and 10
                // gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime has MD5.
            throw new RuntimeException(e);
        }
    }
}
