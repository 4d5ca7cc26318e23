/*
 * Exposes "DeviceInfo" to JS with one call that resolves a promise to a map of the user agent,
 * IMEI, UUID and dpid strings, read from the app environment and device utilities.
 */
package com.dianping.wed.react.modules;

import com.dianping.app.Environment;
import com.dianping.util.DeviceUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;

@SuppressWarnings(value = {"unchecked"})
public class DeviceInfoModule extends ReactContextBaseJavaModule {
    public DeviceInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DeviceInfo";
    }

    @ReactMethod
    public void getDeviceInfo(Promise promise){
        // Only IllegalViewOperationException becomes a rejection; any other exception raised while
        // building the map is not caught here.
        try {
            WritableMap map = Arguments.createMap();
            map.putString("userAgent", Environment.mapiUserAgent());
            map.putString("imei", Environment.imei());
            map.putString("uuid", Environment.uuid());
            map.putString("dpid", DeviceUtils.dpid());
            promise.resolve(map);
        } catch(IllegalViewOperationException e) {
            promise.reject(e);
        }
    }
}
