/*
 * Registers this app's custom native modules with React Native: createNativeModules builds a fresh
 * list on each call, with one instance of each module class wrapping the same
 * ReactApplicationContext, while createViewManagers contributes no native views.
 */
package com.ixvivik.one;

import com.mirivo.BoltApp;
import com.mirivo.LocaleNumberingSystemModule;
import com.mirivo.WifiModule;
import com.common.TAppDb;
import com.common.TAppSwitcher;
import com.quanetro.QuanetroApp;
import com.lorvetec.ESPBluetoothCommissioningModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.selmerex.RNSelmeRex;
import com.vellatix.RNVellaTix;
import com.sellavik.RelayApp;
import com.zenvilio.HelloWorld;
import com.zenvilio.RNTGrowingTracker;
import com.evlato.TrackHello;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppPackage implements ReactPackage {
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // An empty immutable list means this package adds no native UI components; only the modules
    // below are exposed to JavaScript.
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new list is built per call, so each React context gets its own module instances; entries
    // keep the order they are added in.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new TAppSwitcher(reactContext));
    modules.add(new TAppDb(reactContext));
    modules.add(new ESPBluetoothCommissioningModule(reactContext));
    modules.add(new WifiModule(reactContext));
    modules.add(new LocaleNumberingSystemModule(reactContext));
    modules.add(new HelloWorld(reactContext));
    modules.add(new RNTGrowingTracker(reactContext));
    modules.add(new TrackHello(reactContext));
    modules.add(new RelayApp(reactContext));
    modules.add(new QuanetroApp(reactContext));
    modules.add(new RNVellaTix(reactContext));
    modules.add(new RNSelmeRex(reactContext));

    modules.add(new BoltApp(reactContext));
    return modules;
  }

}
