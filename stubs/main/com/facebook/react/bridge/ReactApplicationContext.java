/*
 * Stand-in for React Native's Android runtime (its JS engine and bridge are native libraries that
 * do not load on the JVM): only what the app calls or implements, and what the host needs to run it.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The app's context as the modules see it: the host activity, its lifecycle and results, and the
 * events sent to JavaScript, which reach the listeners that the JavaScript side added.
 */
public class ReactApplicationContext extends ContextWrapper {
  private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final Map<String, List<Consumer<Object>>> jsEventListeners = new ConcurrentHashMap<>();
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);

  public ReactApplicationContext(Context context) {
    super(context);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.add(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  /** Returns false when there is no activity to start it from. */
  public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      return false;
    }
    activity.startActivityForResult(intent, code, bundle);
    return true;
  }

  /** The JavaScript side's DeviceEventEmitter.addListener. */
  public void addJSEventListener(String eventName, Consumer<Object> listener) {
    jsEventListeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /** Only the device event emitter is served. */
  public <T> T getJSModule(Class<T> jsInterface) {
    // Listeners run at once on the emitting thread, whereas React Native passes the event to the
    // JavaScript thread.
    RCTDeviceEventEmitter emitter = (eventName, data) ->
        jsEventListeners.getOrDefault(eventName, List.of()).forEach(listener -> listener.accept(data));
    // Any other interface fails this cast with ClassCastException, where React Native returns a
    // proxy for any JavaScript module.
    return jsInterface.cast(emitter);
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
    lifecycleEventListeners.forEach(LifecycleEventListener::onHostResume);
  }

  public void onHostPause() {
    lifecycleEventListeners.forEach(LifecycleEventListener::onHostPause);
  }

  public void onHostDestroy() {
    currentActivity = new WeakReference<>(null);
    lifecycleEventListeners.forEach(LifecycleEventListener::onHostDestroy);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    activityEventListeners.forEach(listener -> listener.onActivityResult(activity, requestCode, resultCode, data));
  }
}
