/*
 * Gives React Native the app's native modules. Each call to createNativeModules builds a fresh
 * list of new module instances, and every module in it shares the one ReactApplicationContext
 * passed in.
 */
package com.dianping.wed.react;

import com.dianping.wed.react.modules.DebugInfoModule;
import com.dianping.wed.react.modules.DeviceInfoModule;
import com.dianping.wed.react.modules.GAHelperModule;
import com.dianping.wed.react.modules.LoginHelperModule;
import com.dianping.wed.react.modules.SettingAPIModule;
import com.dianping.wed.react.modules.ViewControllerModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules for JS: the six modules of react/modules, each made with the context it
 * is given.
 */
public class NovaWedReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so modules cannot be added to or removed from
        // it. The type witness makes the list's element type NativeModule.
        return Arrays.<NativeModule>asList(
                new ViewControllerModule(reactContext),
                new SettingAPIModule(reactContext),
                new DebugInfoModule(reactContext),
                new DeviceInfoModule(reactContext),
                new LoginHelperModule(reactContext),
                new GAHelperModule(reactContext));
    }
}
