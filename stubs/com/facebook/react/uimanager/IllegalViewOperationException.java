/** Stand-in for React Native's exception for a view operation that cannot be done (stubs/, not React Native). */
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {
}
