// Stand-in for SoLoader: no native libraries are loaded on a JVM, so init only records that it was called (stubs/, see README).
package com.facebook.soloader;

import android.content.Context;

public final class SoLoader {
  private static volatile boolean sInitialized;

  private SoLoader() {}

  public static void init(Context context, boolean nativeExopackage) {
    sInitialized = true;
  }

  public static boolean isInitialized() {
    return sInitialized;
  }
}
