package com.dianping.wed.react.modules;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dianping.util.WedUtils;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableNativeMap;

@SuppressWarnings(value = {"unchecked","WeakerAccess"})
public class ViewControllerModule extends ReactContextBaseJavaModule {



    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    String uri = (String) msg.obj;
                    // A null or empty URI does nothing.
                    if(!TextUtils.isEmpty(uri)) {
                        if(uri.startsWith("http://") || uri.startsWith("https://")) {
                            // Uri.encode escapes reserved characters, for example ':' to %3A, '/'
                            // to %2F and '?' to %3F, so the whole original address becomes a
                            // single url query value.
                            uri = "dpwed://web?url=" + Uri.encode(uri);
                        }
                        // Requires a current activity, since it is used here without a null check.
                        getCurrentActivity().startActivity(WedUtils.changeScheme(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))));
                    }
                    break;
                case 1:
                    // Forwards a back press to the current activity as if the user had pressed
                    // back; it needs a current activity in the same way.
                    getCurrentActivity().onBackPressed();
                    break;
                case 2:
                    ReadableNativeMap map = (ReadableNativeMap) msg.obj;
                    if(map != null){

                        String uri1 = "";
                        if(map.hasKey("uri")){
                            uri1 = map.getString("uri");
                        }
                        if(!TextUtils.isEmpty(uri1)) {
                            if(uri1.startsWith("http://") || uri1.startsWith("https://")) {
                                uri1 = "dpwed://web?url=" + Uri.encode(uri1);
                            }
                            Intent intent = WedUtils.changeScheme(new Intent(Intent.ACTION_VIEW, Uri.parse(uri1)));
                            // Only the exact string "FLAG_ACTIVITY_REORDER_TO_FRONT" sets a flag,
                            // and setFlags replaces any flags the intent already had.
                            if(map.hasKey("flags") && "FLAG_ACTIVITY_REORDER_TO_FRONT".equals(map.getString("flags"))){
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            }

                            ReadableNativeMap mapExtras = map.hasKey("extras") ? map.getMap("extras") : null;
                            if(mapExtras != null){
                                ReadableMapKeySetIterator iterator = mapExtras.keySetIterator();
                                while (iterator.hasNextKey()){
                                    String key = iterator.nextKey();
                                    // Extras are copied by type: booleans as Boolean, strings as
                                    // String, and every number as Double, so 3 arrives as 3.0 and
                                    // receivers must read a double. Null, nested map and array
                                    // values are skipped.
                                    switch (mapExtras.getType(key)){
                                        case Null:
                                            break;

                                        case Boolean:
                                            intent.putExtra(key,Boolean.valueOf(mapExtras.getBoolean(key)));
                                            break;

                                        case Number:
                                            intent.putExtra(key,Double.valueOf(mapExtras.getDouble(key)));
                                            break;

                                        case String:
                                            intent.putExtra(key,mapExtras.getString(key));
                                            break;
                                        case Map:

                                            break;

                                        case Array:

                                            break;

                                        default:

                                            break;
                                    }
                                }
                            }
                            getCurrentActivity().startActivity(intent);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };


    public ViewControllerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ViewController";
    }

    @ReactMethod
    public void switchViewController(String uri) {
        handler.obtainMessage(0,uri).sendToTarget();
    }

    @ReactMethod
    public void switchViewWithExtras(ReadableMap extras){

        // Expects a map with "uri" and optional "flags" and "extras" keys; without a non-empty
        // "uri" nothing is started.
        handler.obtainMessage(2,extras).sendToTarget();

    }

    @ReactMethod
    public void backPressed(){
        handler.obtainMessage(1).sendToTarget();
    }

}
