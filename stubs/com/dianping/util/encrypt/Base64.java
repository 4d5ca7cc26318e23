/** Stand-in for the app framework's Base64 helper (stubs/, not the real framework). */
package com.dianping.util.encrypt;

public class Base64 {

    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
