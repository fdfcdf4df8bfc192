// Stand-in for React Native's CatalystInstance: only getJSModule, answered by the owning ReactContext (stubs/, see README).
package com.facebook.react.bridge;

public interface CatalystInstance {
  <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface);
}
