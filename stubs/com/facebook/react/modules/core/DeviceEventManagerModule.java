// Stand-in for React Native's DeviceEventManagerModule: only its RCTDeviceEventEmitter JS interface; ReactContext.getJSModule
// answers it with a proxy that records and prints each event (stubs/, see README).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
