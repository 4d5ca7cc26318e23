/** Stand-in for the app framework's text helpers (stubs/, not the real framework). */
package com.dianping.util;

public class TextUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
