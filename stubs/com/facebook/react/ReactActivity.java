// Stand-in for React Native's ReactActivity: an AppCompatActivity whose delegate (from createReactActivityDelegate in
// onCreate) gets its lifecycle, results, intents and back presses (stubs/, see README).
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {
  private ReactActivityDelegate mDelegate;

  /** The JS component to show; null shows none. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mDelegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mDelegate != null) mDelegate.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    mDelegate.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    mDelegate.onNewIntent(intent);
  }

  /** Goes to JS first (see ReactInstanceManager.onBackPressed), which falls back to invokeDefaultOnBackPressed. */
  @Override
  public void onBackPressed() {
    mDelegate.onBackPressed();
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
