/*
 * Builds MainActivity through Robolectric's create, start and resume steps. It then prints the
 * activity's component name, its main component name and the name of every native module that the
 * application's React Native host made.
 */
package evvinor.android.roboshield;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app in Robolectric from its manifest, as the launcher does, and prints
 * the React Native modules that its host hands over. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class RoboShieldExample {

  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("Launched " + activity.getComponentName().flattenToShortString()
        + " showing " + activity.getMainComponentName());
    // getNativeModules builds the context and its packages' modules if they are not built yet, and
    // returns a copy of the list.
    for (NativeModule module : ((MainApplication) activity.getApplication()).getReactNativeHost().getNativeModules()) {
      System.out.println("React Native module: " + module.getName());
    }
  }
}
