// Stand-in for React Native's LifecycleEventListener: host activity resume/pause/destroy, sent by ReactContext (stubs/, see README).
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
