/** Stand-in for React Native's iterator over a map's keys (stubs/, not React Native). */
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {

    boolean hasNextKey();

    String nextKey();
}
