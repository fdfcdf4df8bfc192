// Stand-in for React Native's ReactRootView: starts the instance's context and shows the JS component's name in a
// TextView (it renders no JS) (stubs/, see README).
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {
  private ReactInstanceManager mReactInstanceManager;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    mReactInstanceManager = reactInstanceManager;
    reactInstanceManager.createReactContext();
    removeAllViews();
    TextView label = new TextView(getContext());
    label.setText(moduleName);
    addView(label);
  }

  /** Null before start and after unmount. */
  public ReactInstanceManager getReactInstanceManager() {
    return mReactInstanceManager;
  }

  public void unmountReactApplication() {
    removeAllViews();
    mReactInstanceManager = null;
  }
}
