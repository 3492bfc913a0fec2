/*
 * Stand-in for React Native's Android runtime (its JS engine and bridge are native libraries that
 * do not load on the JVM): only what the app calls or implements, and what the host needs to run it.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;

/** An array as JavaScript passes it in. */
public class JavaOnlyArray implements ReadableArray {
  private final ArrayList<Object> values;

  private JavaOnlyArray(ArrayList<Object> values) {
    this.values = values;
  }

  public static JavaOnlyArray of(Object... values) {
    return new JavaOnlyArray(new ArrayList<>(Arrays.asList(values)));
  }

  @Override
  public ArrayList<Object> toArrayList() {
    return new ArrayList<>(values);
  }
}
