/*
 * Stand-in for React Native's Android runtime (its JS engine and bridge are native libraries that
 * do not load on the JVM): only what the app calls or implements, and what the host needs to run it.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/** Creates the React context and the modules of getPackages(), once. */
public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;
  private final List<NativeModule> nativeModules = new ArrayList<>();

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  /**
   * Built on the caller's thread at first call; React Native's ReactInstanceManager builds the
   * context on a background thread.
   */
  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        nativeModules.addAll(reactPackage.createNativeModules(reactContext));
      }
    }
    return reactContext;
  }

  public synchronized List<NativeModule> getNativeModules() {
    getReactContext();
    return new ArrayList<>(nativeModules);
  }
}
