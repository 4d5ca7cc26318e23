/*
 * Keeps one shared React Native host for the app: a single ReactInstanceManager and a single
 * ReactRootView, held by a lazily created singleton. init must run before the accessors return
 * anything but null. It builds the root view from the given context, builds the manager from the
 * Application reached through that context, and starts the JS app on the view. onDestroy detaches
 * and unmounts the view, destroys the manager and clears both fields, so a later init builds
 * everything again.
 */
package com.dianping.wed.react;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import com.dianping.wed.app.NovaWedApplication;
import com.facebook.react.LifecycleState;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

public class ReactCacheManager {
    private ReactInstanceManager reactInstanceManager;
    private ReactRootView reactRootView;


    private static ReactCacheManager reactCacheManager;

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static ReactCacheManager getInstance(){
        if(reactCacheManager == null){
            reactCacheManager = new ReactCacheManager();
        }
        return  reactCacheManager;
    }

    private ReactCacheManager(){}

    /**
     * 在此添加你的扩展包
     */
    @SuppressWarnings("deprecation")
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new NovaWedReactPackage()
                // Add your own packages here!
        );
    }

    /**
     * 创建ReactInstanceManager，这里主要工作就是将ReactPackage添加进去
     */
    protected ReactInstanceManager createReactInstanceManager(Context context) {

        // Only a NovaWedApplication or an Activity is accepted, and an Activity yields its
        // Application; any other Context, such as a service or another Application type, throws
        // IllegalArgumentException.
        Application application = null;
        if(context instanceof NovaWedApplication){
            application = (Application) context;
        }else if(context instanceof Activity){
            application = ((Activity) context).getApplication();
        }else{
            throw  new IllegalArgumentException("参数错误");
        }
        // With developer support off, the bundle is loaded from the asset named below instead of
        // from a dev server. BEFORE_RESUME makes the React context start as if onResume had not
        // yet been called.
        ReactInstanceManager.Builder builder = ReactInstanceManager.builder()
                .setApplication(application)
                .setJSMainModuleName("index.android")
                .setUseDeveloperSupport(false)//设置是否是调试模式，生产环境需要设置成false
                .setInitialLifecycleState(LifecycleState.BEFORE_RESUME); //初始化ReactContext时Resume生命周期的状态,这里传入的是BEFORE_RESUME，即调用onResume之前。
        // Each package returned by getPackages is registered, so the native modules it provides
        // can be called from JS.
        for (ReactPackage reactPackage : getPackages()) {
            builder.addPackage(reactPackage);
        }
        //从assets目录下读取ReactNative Bundle文件
        builder.setBundleAssetName("index.android.bundle");
        return builder.build();
    }

    public void init(Context context){
        // The root view is created only once, so the context passed to the first init stays the
        // view's context until onDestroy.
        if(reactRootView == null){
            reactRootView =  new ReactRootView(context);
        }

        // The manager is built and the app started together, so a repeated init while the manager
        // exists does nothing. "WeddingRNEntry" must match the component name registered in the JS
        // bundle, and no initial props are passed.
        if(reactInstanceManager == null){
             reactInstanceManager = createReactInstanceManager(context);
            reactRootView.startReactApplication(reactInstanceManager,"WeddingRNEntry",null);
        }
    }

    public void onDestroy(){
        // The view is removed from its parent before unmounting; removeAllViews clears every child
        // of that parent, not only the root view.
        if(reactRootView != null && reactRootView.getParent() instanceof ViewGroup){
            ViewGroup group = (ViewGroup) reactRootView.getParent();
            group.removeAllViews();
        }

        if(reactRootView != null){
            reactRootView.unmountReactApplication();
        }
        reactRootView = null;

        // Destroying the manager and nulling it lets the next init rebuild a fresh instance and
        // restart the app.
        if(reactInstanceManager != null){
            reactInstanceManager.destroy();
            reactInstanceManager = null;
        }
    }

    public ReactInstanceManager reactInstanceManager(){
        return reactInstanceManager;
    }

    public ReactRootView reactRootView(){
        return reactRootView;
    }
}
