/** Stand-in for React Native's JS callback (stubs/, not React Native). */
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
