/*
 * Hosts a React Native app named "RangerApp" inside a ReactRootView, taking the instance manager
 * from the application, which must implement ReactApplication. onPause and onResume forward host
 * lifecycle changes to that manager. The menu key and back presses are sent to JavaScript as
 * device events whenever a React context exists. onDestroy unmounts the app and clears the root
 * view, and the null checks in the other callbacks depend on that cleared state.
 */
package com.elnotec.ranger.ui;

import android.app.Application;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RangerActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {
  private static final String TAG = "RangerActivity";
  private ReactRootView reactRootView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Any failure during setup, including an application that is not a ReactApplication, closes
    // the activity instead of leaving it without content.
    try {
      Application app = getApplication();
      ReactApplication reactApplication = (ReactApplication) app;
      reactRootView = new ReactRootView(this);
      ReactInstanceManager reactInstanceManager = reactApplication.getReactNativeHost().getReactInstanceManager();
      reactRootView.startReactApplication(reactInstanceManager, "RangerApp", null);

      setContentView(reactRootView);
    } catch (Exception e) {
      finish();
    }
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // React Native calls this when JavaScript does not handle back; it calls the superclass
    // directly so it does not reenter the override below and emit the event again.
    super.onBackPressed();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The menu key is consumed only when a React context exists; otherwise the default handling
    // runs.
    if (keyCode == KeyEvent.KEYCODE_MENU && reactRootView != null) {
      ReactContext reactContext = reactRootView.getReactInstanceManager().getCurrentReactContext();
      if (reactContext != null) {
        reactContext
            .getCatalystInstance()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("hardwareMenuPressed", null);
        return true;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    if (reactRootView != null) {
      ReactContext reactContext = reactRootView.getReactInstanceManager().getCurrentReactContext();
      // Once a React context exists, back is left entirely to JavaScript, which can fall back to
      // invokeDefaultOnBackPressed.
      if (reactContext != null) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("hardwareBackPressed", null);
        return;
      }
    }
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (reactRootView != null && reactRootView.getReactInstanceManager() != null) {
      reactRootView.getReactInstanceManager().onHostPause(this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (reactRootView != null && reactRootView.getReactInstanceManager() != null) {
      // The second argument registers this activity as the handler that receives default back
      // presses.
      reactRootView.getReactInstanceManager().onHostResume(this, this);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (reactRootView != null) {
      reactRootView.unmountReactApplication();
      // Clearing the field makes every later callback skip React work after the app has been
      // unmounted.
      reactRootView = null;
    }
  }
}
