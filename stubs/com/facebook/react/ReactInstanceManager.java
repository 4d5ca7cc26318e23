/**
 * Stand-in for React Native's instance manager (stubs/, not React Native: no JS engine runs). build()
 * makes one ReactApplicationContext for the application and has every package create its native
 * modules with it; the modules are handed out by getName(), and told by destroy().
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {

    private ReactApplicationContext reactContext;
    private final Map<String, NativeModule> modules = new LinkedHashMap<String, NativeModule>();

    private ReactInstanceManager(Builder builder) {
        if (builder.application == null) {
            throw new IllegalStateException("Application property has not been set with this builder");
        }
        reactContext = new ReactApplicationContext(builder.application);
        for (ReactPackage reactPackage : builder.packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                if (modules.containsKey(module.getName())) {
                    throw new IllegalStateException("Native module " + module.getName() + " is registered twice");
                }
                modules.put(module.getName(), module);
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The context the modules were made with; null after destroy(). */
    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    /** The module whose getName() is name, or null. */
    public NativeModule getNativeModule(String name) {
        return modules.get(name);
    }

    public void destroy() {
        for (NativeModule module : modules.values()) {
            module.onCatalystInstanceDestroy();
        }
        if (reactContext != null) {
            reactContext.destroy();
            reactContext = null;
        }
        modules.clear();
    }

    public static class Builder {
        private Application application;
        private final List<ReactPackage> packages = new ArrayList<ReactPackage>();

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder setJSMainModuleName(String jsMainModuleName) {
            return this;
        }

        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            packages.add(reactPackage);
            return this;
        }

        public Builder setBundleAssetName(String bundleAssetName) {
            return this;
        }

        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }
}
