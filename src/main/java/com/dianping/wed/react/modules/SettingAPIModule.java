/*
 * Exposes "SettingAPI" to JS for clearing caches and for a stored picture switch. clearCache and
 * flowSwitch post messages 0 and 1 to a main-looper handler. Message 0 starts an AsyncTask that
 * clears the image cache service and both DPCache layers in the background, with a progress dialog
 * before and a toast after. Message 1 stores 1 or 0 through WedSettingUtils. getSwitchStatus
 * reports whether the stored value equals "1".
 */
package com.dianping.wed.react.modules;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dianping.app.DPApplication;
import com.dianping.cache.DPCache;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.wed.utils.WedSettingUtils;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 用来提供设置接口
 */
public class SettingAPIModule  extends ReactContextBaseJavaModule {

    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){

                case 0:
                    doClearCache();
                    break;
                case 1:
                    // msg.obj is the Boolean boxed by flowSwitch: true stores 1 and false stores
                    // 0. Nothing is stored when there is no current activity.
                    boolean isChecked = (Boolean) msg.obj;
                    if(getCurrentActivity() != null){
                        if(isChecked){
                            WedSettingUtils.setPicSwitch(1,getCurrentActivity());
                        }else{
                            WedSettingUtils.setPicSwitch(0,getCurrentActivity());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public SettingAPIModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SettingAPI";
    }

    void doClearCache() {
        // The current activity, else the application, becomes the task's context for the progress
        // dialog and the toast.
        new ClearCacheTask(getCurrentActivity() != null ? getCurrentActivity() : getReactApplicationContext()).execute();
    }

    @ReactMethod
    public void getSwitchStatus(Callback switchCallback){
        // Runs on the bridge thread and reports true only when the stored value is exactly "1";
        // any other string gives false.
        switchCallback.invoke((WedSettingUtils.picSwitch(getCurrentActivity()).equals("1")));
    }

    @ReactMethod
    public void clearCache(){
        handler.obtainMessage(0).sendToTarget();
    }

    @ReactMethod
    public void flowSwitch(boolean bSwitch){

        // The primitive boolean is boxed to a Boolean so it fits obtainMessage's Object parameter,
        // and the handler unboxes it again.
        handler.obtainMessage(1,bSwitch).sendToTarget();
    }

    class ClearCacheTask extends AsyncTask<Void, Integer, Boolean> {

        private Context context;
        private ProgressDialog progressDialog;

        public ClearCacheTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Clears the image cache service looked up by its registered key, then DPCache memory
            // and file caches. It returns true whenever no exception is thrown, so onPostExecute
            // shows the success toast.
            CacheService cacheService = (CacheService) DPApplication.instance().getService("image_cahce");
            cacheService.clear();
            DPCache.getInstance().clearMemoryCache();
            DPCache.getInstance().clearFileCache();
            return true;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown only while a current activity exists and is not finishing; it
            // uses the task's context, which is that activity when one was present at
            // doClearCache.
            if (getCurrentActivity()!=null && !getCurrentActivity().isFinishing()) {
                progressDialog = ProgressDialog.show(context, "提示", "正在清除缓存...");
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismisses only a dialog that is showing, because onPreExecute may have skipped
            // creating one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, "清除缓存成功", Toast.LENGTH_SHORT).show();
        }
    }
}
