/** Stand-in for the app framework's date helpers (stubs/, not the real framework). */
package com.dianping.util;

import java.util.Calendar;

public class DateUtil {

    /** The coming local midnight (start of tomorrow), in milliseconds. */
    public static long getNextDayTimeMillis() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }
}
