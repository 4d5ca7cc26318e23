/** Stand-in for the app framework's MD5 helper (stubs/, not the real framework). */
package com.dianping.util.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Md5 {

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
