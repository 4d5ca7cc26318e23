package ralraro.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started activities: when the last one stops the service goes to background mode, when
 * one starts again it comes back to the front.
 */
class LifecycleObserver implements Application.ActivityLifecycleCallbacks {

    final WnsServiceImpl service;
    private int started;

    LifecycleObserver(WnsServiceImpl service) {
        this.service = service;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            service.applyBackgroundMode(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0) {
            service.applyBackgroundMode(true);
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
}
