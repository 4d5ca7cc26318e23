/** Stand-in for React Native's map that JS hands to Java (stubs/, not React Native). */
package com.facebook.react.bridge;

public interface ReadableMap {

    boolean hasKey(String name);

    ReadableType getType(String name);

    String getString(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    ReadableMap getMap(String name);

    ReadableMapKeySetIterator keySetIterator();
}
