// Stand-in for Expo's ReactActivityDelegateWrapper: forwards every call to the wrapped delegate; the new-architecture flag is
// not used (stubs/, see README).
package expo.modules;

import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;

/**
 * Forwards every overridden call straight to the wrapped delegate and ignores
 * isNewArchitectureEnabled; Expo's real wrapper also notifies registered Expo module lifecycle
 * listeners, which this stub never does.
 */
public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate mDelegate;

  public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    mDelegate = delegate;
  }

  @Override public String getMainComponentName() { return mDelegate.getMainComponentName(); }

  @Override public ReactNativeHost getReactNativeHost() { return mDelegate.getReactNativeHost(); }

  @Override public ReactInstanceManager getReactInstanceManager() { return mDelegate.getReactInstanceManager(); }

  @Override public void onCreate(Bundle savedInstanceState) { mDelegate.onCreate(savedInstanceState); }

  @Override public void onResume() { mDelegate.onResume(); }

  @Override public void onPause() { mDelegate.onPause(); }

  @Override public void onDestroy() { mDelegate.onDestroy(); }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { mDelegate.onActivityResult(requestCode, resultCode, data); }

  @Override public void onNewIntent(Intent intent) { mDelegate.onNewIntent(intent); }

  @Override public void onBackPressed() { mDelegate.onBackPressed(); }
}
