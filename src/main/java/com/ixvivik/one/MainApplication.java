/*
 * Builds the app's single ReactNativeHost and hands it out through getReactNativeHost. The host
 * loads the JS entry module "index" with the app's own package and the library package, and turns
 * on developer support in debug builds. onCreate then runs the inherited App setup, the RNSelmeRex
 * hook and the incoming-call start-up in a fixed order.
 */
package com.ixvivik.one;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.ixvivik.pace.incoming.AppStateMonitor;
import com.ixvivik.pace.incoming.CallNotificationHelper;
import com.ixvivik.pace.incoming.CallQueueManager;
import com.ixvivik.pace.push.JpushInitializer;
import com.selmerex.App;
import com.selmerex.RNSelmeRex;

import java.util.Arrays;
import java.util.List;

/**
 * The application: hosts React Native with the app's own modules and the library modules, and runs
 * the start-up hooks of the mobile badge and the incoming-call parts.
 */
public class MainApplication extends App implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Debug builds enable the developer menu and loading JS from the dev server; release builds
      // run the bundled JS.
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new AppPackage(), new LibraryPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Called after super.onCreate, so the inherited App setup has already run.
    RNSelmeRex.Companion.onApplicationCreate(this, BuildConfig.ENV_ID);
    AppStateMonitor.INSTANCE.init(this);
    CallNotificationHelper.INSTANCE.createChannel(this);
    JpushInitializer.INSTANCE.init(this, BuildConfig.DEBUG);
    // Last step: the monitor, the notification channel and push are all set up before saved call
    // state is restored.
    CallQueueManager.INSTANCE.restoreState(this);
  }
}
