/** Stand-in for the framework's statistics reporter: it records the events it is given (stubs/, not the real framework). */
package com.dianping.widget.view;

import android.content.Context;

import com.dianping.app.DPActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GAHelper {

    /** One recorded statistics event. page is the page name of the activity it came from, or null. */
    public static class Event {
        public final String page;
        public final String elementId;
        public final String nodeName;
        public final GAUserInfo info;
        public final String action;

        Event(Context context, String elementId, String nodeName, GAUserInfo info, String action) {
            this.page = context instanceof DPActivity ? ((DPActivity) context).getPageName() : null;
            this.elementId = elementId;
            this.nodeName = nodeName;
            this.info = info;
            this.action = action;
        }

        @Override
        public String toString() {
            return page + "/" + elementId + (nodeName == null ? "" : "/" + nodeName) + " " + action;
        }
    }

    private static final GAHelper INSTANCE = new GAHelper();

    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static GAHelper instance() {
        return INSTANCE;
    }

    public void contextStatisticsEvent(Context context, String eventId, String nodeName, int keyId, String action) {
        events.add(new Event(context, eventId, nodeName, null, action));
    }

    public void contextStatisticsEvent(Context context, String elementId, GAUserInfo info, String action) {
        events.add(new Event(context, elementId, null, info, action));
    }

    /** The events recorded so far, oldest first. */
    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<Event>(events);
        }
    }
}
