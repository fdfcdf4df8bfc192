// Stand-in for React Native's DefaultNewArchitectureEntryPoint: reports Fabric as off, since this stand-in has no renderer (stubs/, see README).
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  private DefaultNewArchitectureEntryPoint() {}

  public static boolean getFabricEnabled() {
    return false;
  }
}
