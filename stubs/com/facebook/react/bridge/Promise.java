/** Stand-in for React Native's JS promise (stubs/, not React Native). */
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(Throwable reason);
}
