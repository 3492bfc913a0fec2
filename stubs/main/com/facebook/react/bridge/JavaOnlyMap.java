/*
 * Stand-in for React Native's Android runtime (its JS engine and bridge are native libraries that
 * do not load on the JVM): only what the app calls or implements, and what the host needs to run it.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map as JavaScript passes it in: numbers are Doubles. */
public class JavaOnlyMap implements WritableMap {
  private final HashMap<String, Object> values = new HashMap<>();

  /** Keys and values in turn. */
  public static JavaOnlyMap of(Object... keysAndValues) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.values.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Override
  public String getString(String name) {
    return (String) values.get(name);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(values);
  }

  @Override
  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    values.put(key, (double) value);
  }

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }
}
