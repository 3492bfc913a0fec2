/*
 * Exposes TeldaRo SDK calls to React Native JavaScript under the name returned by getName. Two
 * blocking getters hand identifiers straight back to JavaScript, and the other methods are
 * asynchronous bridge calls. Values from JavaScript are converted before they are forwarded:
 * ReadableMap attributes become string maps through stringifyMap, and ReadableArray keys become a
 * string list. Survey results go back to JavaScript as the SurveyState enum name through an
 * optional Callback. Presenting methods find the current screen through getFragmentActivity, which
 * yields null unless the current Activity is a FragmentActivity.
 */
package com.teldaro.reactnative;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.teldaro.SurveyState;
import com.teldaro.TeldaRo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Bridges the TeldaRo SDK singleton to JavaScript. Every method forwards to TeldaRo.INSTANCE
 * with the context, activity or values it is given.
 */
public class TeldaRoModule extends ReactContextBaseJavaModule {

  /**
   * Kept for configure, which hands the SDK the application context rather than an Activity.
   */
  private final ReactApplicationContext reactContext;

  public TeldaRoModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  /**
   * Runs as a blocking synchronous bridge method, so JavaScript gets the value as a direct return
   * rather than a promise or callback.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public int visitorIdentifier() {
    Integer visitorIdentifier = TeldaRo.INSTANCE.getVisitorIdentifier();
    // The return type is a primitive int, so unboxing a null Integer would throw; 0 stands in for
    // "no identifier yet".
    return visitorIdentifier == null ? 0 : visitorIdentifier;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String visitorIdentifierString() {
    String visitorIdentifierString = TeldaRo.INSTANCE.getVisitorIdentifierString();
    // A missing identifier reaches JavaScript as an empty string rather than null.
    return visitorIdentifierString == null ? "" : visitorIdentifierString;
  }

  @ReactMethod
  public void configure(String clientToken) {
    TeldaRo.INSTANCE.configure(reactContext, clientToken);
  }

  @ReactMethod
  public void presentSurvey() {
    FragmentActivity activity = getFragmentActivity();
    // With no FragmentActivity in front, nothing is presented and JavaScript gets no signal.
    if (activity != null) {
      TeldaRo.INSTANCE.presentSurvey(activity);
    }
  }

  @ReactMethod
  public void track(String eventName, Callback surveyResultCallback) {
    // A Kotlin Function1 is implemented by hand because this is Java, and returning null satisfies
    // its Unit return type.
    TeldaRo.INSTANCE.track(eventName, new Function1<SurveyState, Unit>() {
      @Override
      public Unit invoke(SurveyState surveyState) {
        if (surveyResultCallback != null) {
          // The result reaches JavaScript as the enum constant's name string, and a missing
          // Callback just drops it.
          surveyResultCallback.invoke(surveyState.name());
        }
        return null;
      }
    });
  }

  @ReactMethod
  public void trackAndIdentify(String eventName, String userIdentifier, String emailAddress, Callback surveyResultCallback) {
    TeldaRo.INSTANCE.track(eventName, userIdentifier, emailAddress, new Function1<SurveyState, Unit>() {
      @Override
      public Unit invoke(SurveyState surveyState) {
        if (surveyResultCallback != null) {
          surveyResultCallback.invoke(surveyState.name());
        }
        return null;
      }
    });
  }

  @ReactMethod
  public void setEmailAddress(String emailAddress) {
    TeldaRo.INSTANCE.setEmailAddress(emailAddress);
  }

  @ReactMethod
  public void setVisitorAttribute(String name, String value) {
    TeldaRo.INSTANCE.setVisitorAttribute(name, value);
  }

  @ReactMethod
  public void setVisitorAttributes(ReadableMap visitorAttributes) {
    TeldaRo.INSTANCE.setVisitorAttributes(stringifyMap(visitorAttributes));
  }

  @ReactMethod
  public void setVisitorAttributesAndIdentify(ReadableMap visitorAttributes, String userIdentifier, String emailAddress) {
    TeldaRo.INSTANCE.setVisitorAttributes(stringifyMap(visitorAttributes), userIdentifier, emailAddress);
  }

  @ReactMethod
  public void removeVisitorAttributes(ReadableArray attributeKeys) {
    // Objects.toString with a null default keeps null elements null instead of turning them into
    // the text "null". Numbers from JavaScript arrive as Double, so a key sent as 3 becomes "3.0".
    List<String> arrayList = attributeKeys.toArrayList().stream().map(it -> Objects.toString(it, null))
      .collect(Collectors.toList());
    TeldaRo.INSTANCE.removeVisitorAttributes(arrayList);
  }

  @ReactMethod
  public void setUserIdentifier(String userIdentifier) {
    TeldaRo.INSTANCE.setUserIdentifier(userIdentifier);
  }

  @ReactMethod
  public void logout() {
    TeldaRo.INSTANCE.logout();
  }

  @ReactMethod
  public void trackAndPresent(String eventName) {
    // Unlike presentSurvey, the activity is passed on even when it is null, which leaves that case
    // to the SDK.
    TeldaRo.INSTANCE.trackAndPresent(eventName, getFragmentActivity());
  }

  @ReactMethod
  public void trackIdentifyAndPresent(String eventName, String userIdentifier, String emailAddress) {
    TeldaRo.INSTANCE.trackAndPresent(eventName, userIdentifier, emailAddress, getFragmentActivity());
  }

  @Override
  public String getName() {
    // JavaScript looks the module up in NativeModules under this exact name.
    return "TeldaRoBindings";
  }

  @Nullable
  private FragmentActivity getFragmentActivity() {
    Activity activity = getCurrentActivity();
    FragmentActivity fragmentActivity = null;
    // instanceof is false for null, so a missing activity and a plain Activity both give null.
    if (activity instanceof FragmentActivity) {
      fragmentActivity = (FragmentActivity) activity;
    }
    return fragmentActivity;
  }

  private Map<String, String> stringifyMap(ReadableMap visitorAttributes) {
    // Null values are filtered out because Collectors.toMap throws a NullPointerException on null
    // values. JavaScript numbers come through as Double, so an attribute value of 2 is sent as
    // "2.0".
    HashMap<String, Object> mapJava = visitorAttributes.toHashMap();
    // Values are passed on as their string form
    return mapJava.entrySet().stream()
      .filter(it -> it.getKey() != null && it.getValue() != null)
      .collect(Collectors.toMap(Map.Entry::getKey, it -> String.valueOf(it.getValue())));
  }
}
