/**
 * Stand-in for React Native's map from JS (stubs/, not React Native): a plain Java map, made from
 * what JS would send (a java.util.Map of String, Boolean, Number, Map and List values, null
 * allowed); Arguments.createMap() makes an empty, writable one. A missing key reads as null.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike React Native, whose ReadableNativeMap is read-only and leaves the put methods to
 * WritableNativeMap, this stub is itself a WritableMap.
 */
public class ReadableNativeMap implements WritableMap {

    private final Map<String, Object> map;

    public ReadableNativeMap(Map<String, ?> values) {
        map = new LinkedHashMap<String, Object>(values);
    }

    @Override
    public boolean hasKey(String name) {
        return map.containsKey(name);
    }

    @Override
    public ReadableType getType(String name) {
        // A missing key reads as ReadableType.Null here, where React Native throws
        // NoSuchKeyException.
        Object v = map.get(name);
        if (v == null) {
            return ReadableType.Null;
        } else if (v instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (v instanceof Number) {
            return ReadableType.Number;
        } else if (v instanceof String) {
            return ReadableType.String;
        } else if (v instanceof Map || v instanceof ReadableMap) {
            return ReadableType.Map;
        } else if (v instanceof List || v.getClass().isArray()) {
            return ReadableType.Array;
        }
        throw new IllegalArgumentException("value of " + name + " is no JS type: " + v.getClass().getName());
    }

    @Override
    public String getString(String name) {
        // A missing key gives null here, where React Native throws NoSuchKeyException.
        return (String) map.get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) map.get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) map.get(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) map.get(name)).intValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ReadableNativeMap getMap(String name) {
        Object v = map.get(name);
        return v == null || v instanceof ReadableNativeMap ? (ReadableNativeMap) v : new ReadableNativeMap((Map<String, ?>) v);
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = new ArrayList<String>(map.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public void putString(String key, String value) {
        map.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        map.put(key, value);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
