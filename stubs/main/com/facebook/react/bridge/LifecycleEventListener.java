/*
 * Stand-in for React Native's Android runtime (its JS engine and bridge are native libraries that
 * do not load on the JVM): only what the app calls or implements, and what the host needs to run it.
 */
package com.facebook.react.bridge;

/** The host activity's lifecycle, as modules see it. */
public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
