/*
 * Stand-in for React Native's Android runtime (its JS engine and bridge are native libraries that
 * do not load on the JVM): only what the app calls or implements, and what the host needs to run it.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  /**
   * React Native's NativeModule declares more, such as initialize.
   */
  String getName();
}
