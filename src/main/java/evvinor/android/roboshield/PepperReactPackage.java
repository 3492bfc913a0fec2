/*
 * Builds a new set of native modules on each call, all sharing the React context that is passed
 * in.
 */
package evvinor.android.roboshield;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.teldaro.reactnative.TeldaRoModule;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules for React Native.
 */
public class PepperReactPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // MainApplicationTest expects the module names in this same order: permissions, track player,
    // then the TeldaRo bindings.
    return Arrays.asList(
        new PepperCustomPermissionsModule(reactContext),
        new TrackPlayerModule(reactContext),
        new TeldaRoModule(reactContext));
  }
}
