/** Stand-in for React Native's factory of maps for JS (stubs/, not React Native). */
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {

    public static WritableMap createMap() {
        return new ReadableNativeMap(new HashMap<String, Object>());
    }
}
