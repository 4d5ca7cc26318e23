/** Stand-in for React Native's base of native modules that need the React context (stubs/, not React Native). */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    /** The activity in front (see ReactApplicationContext), or null. */
    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }
}
