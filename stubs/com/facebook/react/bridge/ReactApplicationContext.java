/**
 * Stand-in for React Native's application context (stubs/, not React Native): wraps the
 * application, tracks the activity in front through Application.ActivityLifecycleCallbacks (the
 * last one resumed, until it is destroyed) and hands out the one JS module used here, the device
 * event emitter, which records each event it is given (getEmittedEvents()).
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {

    /** One event emitted to JS. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    private final List<Event> events = new CopyOnWriteArrayList<Event>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = new DeviceEventManagerModule.RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            events.add(new Event(eventName, data));
        }
    };
    private volatile Activity currentActivity;
    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    public ReactApplicationContext(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(tracker);
        }
    }

    /** The activity in front, or null. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** An activity came to the front (the one hosting the React root view). */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    /** Only DeviceEventManagerModule.RCTDeviceEventEmitter is available. */
    public <T> T getJSModule(Class<T> type) {
        if (type == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return type.cast(emitter);
        }
        throw new IllegalArgumentException("no JS module " + type.getName() + " in the stand-in");
    }

    /** Every event emitted to JS so far, oldest first. */
    public List<Event> getEmittedEvents() {
        return events;
    }

    /** Stops tracking activities. */
    public void destroy() {
        Context app = getApplicationContext();
        if (app instanceof Application) {
            ((Application) app).unregisterActivityLifecycleCallbacks(tracker);
        }
        currentActivity = null;
    }
}
