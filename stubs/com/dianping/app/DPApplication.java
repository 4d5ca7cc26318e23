/** Stand-in for the app framework's Application base: named services and app start/resume/stop (stubs/, not the real framework). */
package com.dianping.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.impl.DefaultAccountService;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.dataservice.mapi.impl.DefaultMApiService;
import com.dianping.locationservice.LocationService;
import com.dianping.monitor.MonitorService;

import java.util.HashMap;
import java.util.Map;

/**
 * Services are made on first use, one instance each. The app counts its started activities:
 * when the count goes from 0 to 1 the app comes to the front (onApplicationStart, then
 * onApplicationResume); when it goes back to 0 its last activity has stopped (onApplicationStop).
 */
public class DPApplication extends Application {

    private static volatile DPApplication instance;

    private final Map<String, Object> services = new HashMap<String, Object>();
    private LocationService locationService;
    private CityConfig cityConfig;
    private int startedActivities;

    public static DPApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    onApplicationStart();
                    onApplicationResume();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (startedActivities > 0 && --startedActivities == 0) {
                    onApplicationStop();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** The first activity of the app has started. */
    public void onApplicationStart() {
    }

    /** The app has come to the front. */
    public void onApplicationResume() {
    }

    /** The last started activity of the app has stopped. */
    public void onApplicationStop() {
    }

    /** "mapi", "mapi_debug", "account", "monitor", "image_cahce"; any other name gives null. */
    public synchronized Object getService(String name) {
        Object service = services.get(name);
        if (service == null) {
            if ("mapi".equals(name)) {
                service = new DefaultMApiService(this, (MApiDebugAgent) getService("mapi_debug"));
            } else if ("mapi_debug".equals(name)) {
                service = new MApiDebugAgent();
            } else if ("account".equals(name)) {
                service = new DefaultAccountService(this);
            } else if ("monitor".equals(name)) {
                service = new MonitorService();
            } else if ("image_cahce".equals(name)) {
                service = new CacheService();
            } else {
                return null;
            }
            services.put(name, service);
        }
        return service;
    }

    public AccountService accountService() {
        return (AccountService) getService("account");
    }

    public MApiService mapiService() {
        return (MApiService) getService("mapi");
    }

    public synchronized LocationService locationService() {
        if (locationService == null) {
            locationService = new LocationService(this);
        }
        return locationService;
    }

    public synchronized CityConfig cityConfig() {
        if (cityConfig == null) {
            cityConfig = new CityConfig(this);
        }
        return cityConfig;
    }
}
