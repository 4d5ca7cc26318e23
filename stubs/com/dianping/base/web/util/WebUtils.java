/** Stand-in for the web container's setup (stubs/, not the real framework). */
package com.dianping.base.web.util;

import android.webkit.CookieManager;

public class WebUtils {

    /** Lets web pages keep cookies (sign-in pages rely on them). */
    public static void initWebEnvironment() {
        CookieManager.getInstance().setAcceptCookie(true);
    }
}
