// Stand-in for React Native's ReactApplicationContext: the ReactContext made by ReactInstanceManager around the Application (stubs/, see README).
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context base) {
    super(base);
  }
}
