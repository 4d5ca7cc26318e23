/** Stand-in for React Native's lifecycle state of a new React instance (stubs/, not React Native). */
package com.facebook.react;

public enum LifecycleState {
    BEFORE_RESUME
}
