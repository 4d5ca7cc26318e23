/**
 * Stand-in for React Native's root view (stubs/, not React Native: it renders nothing, as no JS
 * runs). Started from an activity's context, that activity becomes the React context's current
 * activity.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    private ReactInstanceManager reactInstanceManager;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle launchOptions) {
        if (this.reactInstanceManager != null) {
            throw new IllegalStateException("This root view has already been attached to an instance manager");
        }
        this.reactInstanceManager = reactInstanceManager;
        if (getContext() instanceof Activity && reactInstanceManager.getCurrentReactContext() != null) {
            reactInstanceManager.getCurrentReactContext().onHostResume((Activity) getContext());
        }
    }

    public void unmountReactApplication() {
        reactInstanceManager = null;
    }
}
