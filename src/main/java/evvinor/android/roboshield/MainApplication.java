/*
 * Supplies one React Native host for the whole process, created with the app as its context and
 * returned on every request.
 */
package evvinor.android.roboshield;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * The app: its React Native host hands the app's native modules to JavaScript.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      // Only PepperReactPackage is registered, and the singleton list cannot be changed, so adding
      // another package means building a new list here.
      return Collections.singletonList(new PepperReactPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
}
