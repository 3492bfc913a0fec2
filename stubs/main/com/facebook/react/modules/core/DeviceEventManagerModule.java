/*
 * Stand-in for React Native's Android runtime (its JS engine and bridge are native libraries that
 * do not load on the JVM): only what the app calls or implements, and what the host needs to run it.
 */
package com.facebook.react.modules.core;

/**
 * A plain class here; React Native's DeviceEventManagerModule is itself a native module.
 */
public class DeviceEventManagerModule {
  /** The JavaScript module that takes native events; see ReactApplicationContext.getJSModule. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
