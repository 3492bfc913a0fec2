/*
 * Starts MainActivity through Robolectric, which creates MainApplication from the manifest, and
 * then reads the native modules through that application's host. The test checks the three module
 * names in package order and that the host's React context reports the started activity as
 * current.
 */
package evvinor.android.roboshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModule;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

  @Test
  public void startsFromItsManifestAndItsHostHandsOverTheThreeModules() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ReactNativeHost host = ((MainApplication) activity.getApplication()).getReactNativeHost();

    // Each module is identified by its getName value, so renaming a module breaks this list.
    List<String> names = host.getNativeModules().stream().map(NativeModule::getName).collect(Collectors.toList());
    assertEquals(List.of("PepperCustomPermissionsModule", "TrackPlayerModule", "TeldaRoBindings"), names);
    // assertSame requires the very instance Robolectric built, not just any MainActivity.
    assertSame(activity, host.getReactContext().getCurrentActivity());
  }
}
