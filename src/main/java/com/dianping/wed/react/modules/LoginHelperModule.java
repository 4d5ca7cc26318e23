/*
 * Exposes "LoginHelper" to JS for reading login state and the user profile, for logging out, and
 * for pushing change events. The constructor registers the instance as a listener on the account
 * service and, inside NovaWedApplication, on the wedding account service for date and avatar
 * changes. onCatalystInstanceDestroy removes the same registrations under the same condition.
 * Listener callbacks turn changes into DeviceEventEmitter events named in ReactDeviceEventName.
 * Logout is posted to a main-looper handler, and both services are held in static fields shared by
 * every instance.
 */
package com.dianping.wed.react.modules;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dianping.accountservice.AccountListener;
import com.dianping.accountservice.AccountService;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.util.TextUtils;
import com.dianping.wed.app.NovaWedApplication;
import com.dianping.wed.react.ReactDeviceEventName;
import com.dianping.wed.utils.AccountAvatarListener;
import com.dianping.wed.utils.AccountWedDateListener;
import com.dianping.wed.utils.WedAccountService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;

@SuppressWarnings(value = {"unchecked"})
public class LoginHelperModule extends ReactContextBaseJavaModule implements AccountListener,AccountWedDateListener,AccountAvatarListener{

    // While this is null, accountService() looks up the "account" application service on every
    // call instead of caching it.
    public static AccountService accountService;
    // Set by the constructor or lazily by wedAccountService(). Because the field is static, the
    // value assigned by the last instance is the one every instance sees.
    public static WedAccountService wedAccountService;

    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    doLogout();
                    break;

                default:
                    break;
            }
        }
    };



    public LoginHelperModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Each new instance adds itself as a listener; onCatalystInstanceDestroy removes it.
        accountService().addListener(this);

        // Date and avatar listeners are registered only when the application is a
        // NovaWedApplication; otherwise only account changes reach JS.
        if(DPApplication.instance() instanceof NovaWedApplication){
            wedAccountService = ((NovaWedApplication) DPApplication.instance()).getWedAccountService();
            wedAccountService.addWedDateListener(this);
            wedAccountService.addWedAvatarListener(this);
        }
    }

    @Override
    public String getName() {
        return "LoginHelper";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        accountService().removeListener(this);
        if(DPApplication.instance() instanceof NovaWedApplication){
            // Relies on the static field assigned in the constructor under this same condition.
            wedAccountService.removeWedDateListener(this);
            wedAccountService.removeWedAvatarListener(this);
        }
    }

    public static AccountService accountService() {
        return accountService == null ? (AccountService) DPApplication.instance().getService("account") : accountService;
    }

    // Requires the application to be a NovaWedApplication; the service is fetched on the first
    // call and cached in the static field.
    public static WedAccountService wedAccountService(){
        if(wedAccountService == null){
            wedAccountService = ((NovaWedApplication) DPApplication.instance()).getWedAccountService();
            return wedAccountService;
        }else{
            return wedAccountService;
        }
    }

    // Counts as logged in only when the application exists and the account token is non-empty; for
    // example, a token of "" gives false.
    public static boolean isLogined() {
        return DPApplication.instance() != null && !TextUtils.isEmpty(LoginHelperModule.accountService().token());
    }


    // Runs on the main thread, reached only through handler message 0.
    void doLogout() {
        LoginHelperModule.accountService().logout();
    }

    @ReactMethod
    public void isLogined(Callback loginCallback){
        loginCallback.invoke(isLogined());
    }

    @ReactMethod
    public void isLoginedPromise(Promise promise){
        try{
            WritableMap map = Arguments.createMap();
            map.putBoolean("isLogined",isLogined());
            promise.resolve(map);
        }catch (IllegalViewOperationException e){
            promise.reject(e);
        }
    }

    @ReactMethod
    public void logout(){
        // Posting message 0 makes the logout run on the UI thread instead of the bridge thread.
        handler.obtainMessage(0).sendToTarget();
    }

    @ReactMethod
    public void getUserInfo(Promise promise) {
        try {
            DPObject user = accountService().profile();
            WritableMap map = Arguments.createMap();
            // With no profile the promise still resolves, but to an empty map; the token fields
            // are filled only together with the profile fields.
            if (user != null) {
                map.putString("token", accountService().token());
                map.putString("newToken", accountService().newToken());
                map.putString("Avatar", user.getString("Avatar"));
                map.putString("NickName", user.getString("NickName"));
                map.putInt("Gender", user.getInt("Gender"));
                map.putString("GrouponPhone",user.getString("GrouponPhone"));
            }

            promise.resolve(map);

        }catch (IllegalViewOperationException e){
            promise.reject(e);
        }
    }

    /**
     * 账户变化监听
     */
    @Override
    public void onAccountChanged(AccountService sender) {
        // Sends EVENT_ACCOUNT_CHANGED with isLogined false when the account id is 0, and true for
        // any other id such as 42.
        WritableMap params = Arguments.createMap();
        //id=0作为登出事件通知需要处理的逻辑订阅 login/logout
        if (sender.id() == 0) {
            params.putBoolean("isLogined", false);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(ReactDeviceEventName.EVENT_ACCOUNT_CHANGED, params);
        } else {
            params.putBoolean("isLogined", true);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(ReactDeviceEventName.EVENT_ACCOUNT_CHANGED, params);
        }
    }

    @Override
    public void onProfileChanged(AccountService accountService) {

    }

    /**
     * 婚期变化监听
     */
    @Override
    public void onAccountWedDateChanged(String newWeddingDate) {

        // A null or empty date emits nothing; otherwise JS receives {"weddate": newWeddingDate}.
        if(!TextUtils.isEmpty(newWeddingDate)){
            WritableMap params = Arguments.createMap();
            params.putString("weddate",newWeddingDate);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(ReactDeviceEventName.EVENT_WEDDATE_CHANGED, params);
        }


    }

    /**
     * 用户头像变化监听
     */
    @Override
    public void onAvatarChanged() {

        // The avatar event carries no payload, so listeners call getUserInfo to read the new
        // avatar.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(ReactDeviceEventName.EVENT_AVATAR_CHANGED, null);

    }
}
