/** Stand-in for the app framework's link helper (stubs/, not the real framework). */
package com.dianping.util;

import android.content.Intent;
import android.net.Uri;

public class WedUtils {

    /**
     * An app link with another scheme (e.g. "otherapp://shopinfo?id=1") becomes "dpwed://shopinfo?id=1",
     * keeping host, path and query; dpwed, http(s) and scheme-less links stay as they are.
     */
    public static Intent changeScheme(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null && uri.getScheme() != null) {
            String scheme = uri.getScheme().toLowerCase();
            if (!scheme.equals("dpwed") && !scheme.equals("http") && !scheme.equals("https")) {
                intent.setData(uri.buildUpon().scheme("dpwed").build());
            }
        }
        return intent;
    }
}
