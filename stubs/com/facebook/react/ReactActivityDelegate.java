// Stand-in for React Native's ReactActivityDelegate: ties a ReactActivity to the Application's ReactNativeHost: shows a
// ReactRootView and forwards lifecycle, results, intents and back presses to the ReactInstanceManager (stubs/, see README).
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ReactRootView mReactRootView;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  /** The Application, as a ReactApplication, gives the host (ClassCastException otherwise). */
  public ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  public ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }

  /** With a component name: a ReactRootView started on the instance becomes the content view. */
  public void onCreate(Bundle savedInstanceState) {
    if (mMainComponentName != null) {
      mReactRootView = new ReactRootView(mActivity);
      mReactRootView.startReactApplication(getReactInstanceManager(), mMainComponentName, null);
      mActivity.setContentView(mReactRootView);
    }
  }

  public void onResume() {
    getReactInstanceManager().onHostResume(mActivity, (DefaultHardwareBackBtnHandler) mActivity);
  }

  public void onPause() {
    getReactInstanceManager().onHostPause(mActivity);
  }

  public void onDestroy() {
    if (mReactRootView != null) {
      mReactRootView.unmountReactApplication();
      mReactRootView = null;
    }
    getReactInstanceManager().onHostDestroy(mActivity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactInstanceManager().onActivityResult(mActivity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    getReactInstanceManager().onNewIntent(intent);
  }

  public void onBackPressed() {
    getReactInstanceManager().onBackPressed();
  }
}
