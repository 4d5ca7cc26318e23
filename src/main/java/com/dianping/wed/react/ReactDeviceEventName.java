/*
 * Event names that LoginHelperModule emits to JS when the account, wedding date or avatar changes.
 */
package com.dianping.wed.react;

public class ReactDeviceEventName {

    public final static String EVENT_ACCOUNT_CHANGED = "EVENT_ACCOUNT_CHANGED";
    public final static String EVENT_WEDDATE_CHANGED = "EVENT_WEDDATE_CHANGED";
    public final static String EVENT_AVATAR_CHANGED = "EVENT_AVATAR_CHANGED";

}
