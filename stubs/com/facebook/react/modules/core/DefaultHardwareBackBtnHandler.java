// Stand-in for React Native's DefaultHardwareBackBtnHandler: the activity's own back handling, used when JS does not take back (stubs/, see README).
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
  void invokeDefaultOnBackPressed();
}
