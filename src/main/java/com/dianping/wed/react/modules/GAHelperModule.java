/*
 * Bridges analytics calls from JS as "GAHelper". ga and pv post their argument to a main-looper
 * handler as messages 0 and 1. An event map yields an element id (default empty), an action
 * (default "tap") and optional user info, and is then reported through GAHelper against the
 * current activity. A page name is passed to the current activity's componentDidMount when that
 * activity is a WeddingReactBaseActivity.
 */
package com.dianping.wed.react.modules;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dianping.wed.react.activity.WeddingReactBaseActivity;
import com.dianping.widget.view.GAHelper;
import com.dianping.widget.view.GAUserInfo;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;

@SuppressWarnings(value = {"unchecked"})
public class GAHelperModule extends ReactContextBaseJavaModule{

    // Template user info. Each event with extras gets its own clone, so fields set for one event
    // never reach this template or any other event.
    private GAUserInfo gaExtra = new GAUserInfo();


    Handler handler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){

                case 0:
                    //statistics
                    ReadableNativeMap map = (ReadableNativeMap) msg.obj;
                    if(map != null){
                        String elementId = "";
                        if(map.hasKey("elementId")){
                            elementId = map.getString("elementId");
                        }
                        String action = "tap";
                        if(map.hasKey("action")){
                            action = map.getString("action");
                        }
                        // Stays null when there is no "extras" key, and the event is then sent
                        // without user info.
                        GAUserInfo gaUserInfo = null;
                        if(map.hasKey("extras")){
                            ReadableNativeMap mapInfo = map.getMap("extras");
                            if(mapInfo != null){
                                gaUserInfo = getCloneUserInfo();
                                // Only index, biz_id and shop_id are copied, and other keys are
                                // ignored; for example, extras of {"index":2,"foo":1} set index to
                                // 2 and nothing else.
                                if(mapInfo.hasKey("index")){
                                    gaUserInfo.index = mapInfo.getInt("index");
                                }
                                if(mapInfo.hasKey("biz_id")){
                                    gaUserInfo.biz_id = mapInfo.getString("biz_id");
                                }
                                if(mapInfo.hasKey("shop_id")){
                                    gaUserInfo.shop_id = mapInfo.getInt("shop_id");
                                }
                            }
                        }
                        GAHelper.instance().contextStatisticsEvent(getCurrentActivity(), elementId, gaUserInfo, action );
                    }
                    break;

                case 1:
                    //pv
                    String pageName = (String) msg.obj;
                    // The page view is dropped when there is no current activity, when it is not a
                    // WeddingReactBaseActivity, or when the name is null.
                    if(getCurrentActivity() != null && getCurrentActivity() instanceof WeddingReactBaseActivity){
                        if(pageName != null){
                            ((WeddingReactBaseActivity)getCurrentActivity()).componentDidMount(pageName);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public GAHelperModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public GAUserInfo getCloneUserInfo() {
        return (GAUserInfo) gaExtra.clone();
    }

    @Override
    public String getName() {
        return "GAHelper";
    }

    @ReactMethod
    public void ga(ReadableMap events){
        // Both ga and pv defer to the main-looper handler, so GAHelper and the activity are only
        // touched on the UI thread.
        handler.obtainMessage(0,events).sendToTarget();
    }

    @ReactMethod
    public void pv(String pageName){
        handler.obtainMessage(1,pageName).sendToTarget();
    }


}
