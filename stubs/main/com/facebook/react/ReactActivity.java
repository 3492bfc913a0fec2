/*
 * Stand-in for React Native's Android runtime (its JS engine and bridge are native libraries that
 * do not load on the JVM): only what the app calls or implements, and what the host needs to run it.
 */
package com.facebook.react;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;

/** Hands its resume, pause, destroy and activity results to the app's React context. */
public abstract class ReactActivity extends FragmentActivity {

  /** The JavaScript app that this activity shows. */
  protected String getMainComponentName() {
    return null;
  }

  private ReactApplicationContext getReactContext() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactContext().onHostResume(this);
  }

  @Override
  protected void onPause() {
    getReactContext().onHostPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    getReactContext().onHostDestroy();
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    getReactContext().onActivityResult(this, requestCode, resultCode, data);
  }
}
