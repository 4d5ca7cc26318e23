/** Stand-in for React Native's type of a map value (stubs/, not React Native). */
package com.facebook.react.bridge;

public enum ReadableType {
    Null, Boolean, Number, String, Map, Array
}
