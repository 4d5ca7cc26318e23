/** Stand-in for React Native's device event module: holds the JS-side emitter interface (stubs/, not React Native). */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
