package com.ixvivik.one;

import com.elnotec.ranger.bridge.RangerLaunchModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ixvivik.pace.bridge.PaceIncomingCallModule;
import com.valtevio.ValteVioModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the modules of the libraries the app links (incoming calls, the energy gateway and
 * Ranger), which autolinking would otherwise register.
 */
public class LibraryPackage implements ReactPackage {
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new PaceIncomingCallModule(reactContext));
    modules.add(new ValteVioModule(reactContext));
    modules.add(new RangerLaunchModule(reactContext));
    return modules;
  }
}
