package com.ixvivik.one;

import android.os.Build;
import android.os.Bundle;

import com.common.ISTPendingSession;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.livekit.reactnative.LiveKitReactNative;
import com.livekit.reactnative.audio.AudioType;
import com.ixvivik.one.useragent.UserAgentClientFactory;

import expo.modules.ReactActivityDelegateWrapper;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // Must match the component name registered on the JavaScript side, or nothing renders.
    return "main";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate so LiveKit is configured with communication audio before React
    // Native starts.
    LiveKitReactNative.setup(
      this, new AudioType.CommunicationAudioType()
    );

    // Passing null drops any saved instance state, so the activity always starts fresh.
    super.onCreate(null);
    configureUserAgent();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Exceptions from focus changes are swallowed so they cannot crash the activity.
    try {
      super.onWindowFocusChanged(hasFocus);
    } catch (Exception ignored) {
    }
  }


  /**
   * Returns the instance of the {@link ReactActivityDelegate}. We use {@link
   * DefaultReactActivityDelegate} which allows you to enable New Architecture with a single boolean
   * flags {@link DefaultNewArchitectureEntryPoint.getFabricEnabled()}
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegateWrapper(
      this,
      BuildConfig.IS_NEW_ARCHITECTURE_ENABLED,
      new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        DefaultNewArchitectureEntryPoint.getFabricEnabled()));
  }


  /**
   * Clients built through OkHttpClientProvider after this call send the app id, version name and
   * version code.
   */
  protected void configureUserAgent() {
    ISTPendingSession.Companion.getInstance().setAppVersionName(BuildConfig.VERSION_NAME);
    ISTPendingSession.Companion.getInstance().setAppVersionCode(BuildConfig.VERSION_CODE);
    OkHttpClientProvider.setOkHttpClientFactory(new UserAgentClientFactory(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME, Integer.toString(BuildConfig.VERSION_CODE)));
  }


  @Override
  public void invokeDefaultOnBackPressed() {
    // On Android 11 and earlier, back on the root activity sends the task to the background
    // instead of finishing it.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed();
      }
      return;
    }

    // Android S and later use the default back button implementation.
    super.invokeDefaultOnBackPressed();
  }

}
