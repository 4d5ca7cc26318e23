/*
 * Exposes "DebugInfoAPI" to JS for switching the API environment. switchDebugENV posts the given
 * map to a main-looper handler, which reads its "env" string. "beta" forces the log level to 2 and
 * points the debug agent at the beta domain, "online" clears the switch domain, and any other
 * value, missing key or non-string value is ignored. isNativeDebug always reports false.
 */
package com.dianping.wed.react.modules;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.util.Log;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;

/**
 * 用来提供debug接口，用于debug开发环境
 */
public class DebugInfoModule extends ReactContextBaseJavaModule {
    /**
     * Static override for the debug agent; while it is null, debugService looks up the
     * "mapi_debug" application service on each call.
     */
    static MApiDebugAgent mApiDebugAgent;

    Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj carries the map passed to switchDebugENV, and the cast assumes the bridge
            // delivered a ReadableNativeMap.
            ReadableNativeMap map = (ReadableNativeMap) msg.obj;
            if(map != null && map.hasKey("env") && map.getType("env") == ReadableType.String) {
                String env = map.getString("env");
                if("beta".equals(env)) {
                    if(Log.LEVEL != 2){
                        Log.LEVEL = 2;
                    }
                    debugService().setSwitchDomain("http://m.api.beta.example");//beta
                }else if("online".equals(env)) {
                    debugService().setSwitchDomain(null);//online
                }
            }
        }
    };


    public DebugInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DebugInfoAPI";
    }

    public static MApiDebugAgent debugService() {
        return mApiDebugAgent == null ? (MApiDebugAgent) DPApplication.instance().getService("mapi_debug") : mApiDebugAgent;
    }

    @ReactMethod
    public void switchDebugENV(ReadableMap map){
        // The map is handed to the main-looper handler, so the domain switch runs on the UI thread
        // rather than on the bridge thread that called this.
        mHandler.obtainMessage(0,map).sendToTarget();
    }

    @ReactMethod
    public void isNativeDebug(Callback debugCallback) {
        debugCallback.invoke(false);
    }
}
