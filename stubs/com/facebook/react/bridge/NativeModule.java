/** Stand-in for React Native's native module: JS finds it by getName() (stubs/, not React Native). */
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();

    /** Called once when the instance that made the module is destroyed. */
    void onCatalystInstanceDestroy();
}
