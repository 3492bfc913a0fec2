/*
 * Stand-in for the TeldaRo survey SDK, whose server cannot be had. It keeps the visitor's state in
 * memory: the client token, the visitor identifier (given on configure, renewed on logout), the
 * user identifier, email address, attributes, tracked events and the activity a survey was
 * presented on.
 */
package com.teldaro;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Keeps the visitor's state in one shared instance, in memory, behind synchronized methods.
 * configure stores the token and makes the first visitor, numbered from a counter with a random
 * UUID string. logout clears the user, email and attributes and makes the next visitor, but keeps
 * the tracked events. track records an event and reports NO_SURVEY only once a token is set, else
 * DISABLED. trackAndPresent records the activity either way.
 */
public final class TeldaRo {
  public static final TeldaRo INSTANCE = new TeldaRo();

  private String clientToken;
  private int visitorCount;
  private Integer visitorIdentifier;
  private String visitorIdentifierString;
  private String userIdentifier;
  private String emailAddress;
  private final Map<String, String> visitorAttributes = new HashMap<>();
  private final List<String> trackedEvents = new ArrayList<>();
  private FragmentActivity presentedActivity;

  private TeldaRo() {
  }

  public synchronized void configure(Context context, String clientToken) {
    this.clientToken = clientToken;
    if (visitorIdentifier == null) {
      newVisitor();
    }
  }

  private void newVisitor() {
    visitorIdentifier = ++visitorCount;
    visitorIdentifierString = UUID.randomUUID().toString();
  }

  public synchronized Integer getVisitorIdentifier() {
    return visitorIdentifier;
  }

  public synchronized String getVisitorIdentifierString() {
    return visitorIdentifierString;
  }

  public synchronized void track(String eventName, Function1<SurveyState, Unit> callback) {
    if (clientToken == null) {
      callback.invoke(SurveyState.DISABLED);
      return;
    }
    trackedEvents.add(eventName);
    callback.invoke(SurveyState.NO_SURVEY);
  }

  public synchronized void track(String eventName, String userIdentifier, String emailAddress,
      Function1<SurveyState, Unit> callback) {
    setUserIdentifier(userIdentifier);
    setEmailAddress(emailAddress);
    track(eventName, callback);
  }

  public synchronized void trackAndPresent(String eventName, FragmentActivity activity) {
    track(eventName, state -> Unit.INSTANCE);
    presentSurvey(activity);
  }

  public synchronized void trackAndPresent(String eventName, String userIdentifier, String emailAddress,
      FragmentActivity activity) {
    track(eventName, userIdentifier, emailAddress, state -> Unit.INSTANCE);
    presentSurvey(activity);
  }

  public synchronized void presentSurvey(FragmentActivity activity) {
    presentedActivity = activity;
  }

  public synchronized void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public synchronized void setUserIdentifier(String userIdentifier) {
    this.userIdentifier = userIdentifier;
  }

  public synchronized void setVisitorAttribute(String name, String value) {
    visitorAttributes.put(name, value);
  }

  public synchronized void setVisitorAttributes(Map<String, String> attributes) {
    visitorAttributes.putAll(attributes);
  }

  public synchronized void setVisitorAttributes(Map<String, String> attributes, String userIdentifier,
      String emailAddress) {
    setVisitorAttributes(attributes);
    setUserIdentifier(userIdentifier);
    setEmailAddress(emailAddress);
  }

  public synchronized void removeVisitorAttributes(List<String> keys) {
    keys.forEach(visitorAttributes::remove);
  }

  /** Forgets the user and starts a new visitor. */
  public synchronized void logout() {
    userIdentifier = null;
    emailAddress = null;
    visitorAttributes.clear();
    newVisitor();
  }

  public synchronized String getUserIdentifier() {
    return userIdentifier;
  }

  public synchronized String getEmailAddress() {
    return emailAddress;
  }

  public synchronized Map<String, String> getVisitorAttributes() {
    return new HashMap<>(visitorAttributes);
  }

  public synchronized List<String> getTrackedEvents() {
    return new ArrayList<>(trackedEvents);
  }

  public synchronized FragmentActivity getPresentedActivity() {
    return presentedActivity;
  }
}
