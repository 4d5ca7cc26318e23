/** Stand-in for the app framework's view helpers (stubs/, not the real framework). */
package com.dianping.util;

import android.content.Context;

public class ViewUtils {

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
