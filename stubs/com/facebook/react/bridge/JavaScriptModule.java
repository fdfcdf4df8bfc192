// Stand-in for React Native's JavaScriptModule: marker for JS-side interfaces reached through ReactContext.getJSModule (stubs/, see README).
package com.facebook.react.bridge;

public interface JavaScriptModule {}
