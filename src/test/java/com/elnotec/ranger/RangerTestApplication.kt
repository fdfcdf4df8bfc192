/*
 * Gives Robolectric a ReactApplication whose host has developer support off and exactly one
 * package. Activities started under this Application therefore find RangerLaunchModule as their
 * only native module and no view managers.
 */
package com.elnotec.ranger

import android.app.Application
import com.elnotec.ranger.bridge.RangerLaunchModule
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Test Application: a ReactApplication whose host's one package makes RangerLaunchModule. */
class RangerTestApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport() = false

    // The package is an inline object that builds a new RangerLaunchModule for each context it is
    // handed.
    override fun getPackages(): List<ReactPackage> = listOf(object : ReactPackage {
      override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RangerLaunchModule(reactContext))

      override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> = emptyList()
    })
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
