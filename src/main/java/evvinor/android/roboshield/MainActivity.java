/*
 * Shows the React Native app whose component name is returned below, so JavaScript must register
 * that exact name.
 */
package evvinor.android.roboshield;

import com.facebook.react.ReactActivity;

/**
 * Launcher activity, and the one that the app's notifications open.
 */
public class MainActivity extends ReactActivity {

  /**
   * The name of the JavaScript app that this activity shows.
   */
  @Override
  protected String getMainComponentName() {
    return "RoboShield";
  }
}
