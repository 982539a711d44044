/*
 * Hashes text to lower-case hex MD5 and exposes a fixed colon-separated hex string as a public
 * constant.
 */
package com.ixnozo.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {

    public final static String SHA1 = "D5:90:E6:39:9A:A1:DF:A7:26:26:58:12:7F:BF:E5:BB:94:EA:9B:8A";

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the given text.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff turns a negative byte into 0–255, so %02x yields exactly two
                // digits; for example, byte -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
