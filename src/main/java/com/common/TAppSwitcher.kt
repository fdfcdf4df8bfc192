/*
 * A React Native module that lets JavaScript put Android fragments over the current activity's
 * content view and remove them again. It also emits UI events back to JavaScript, switches night
 * mode, reads and writes default shared preferences, and reports a region code. The companion
 * `shared` holds the first initialized instance and is cleared in invalidate; while it is null,
 * the stop, show and hide overlay methods only resolve their promise. Fragments are found again by
 * tag, so a fragment can only be removed under the tag it was added with.
 */
package com.common

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.HashMap

class TAppSwitcher(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    companion object {
        /**
         * Set by initialize only when empty, so a second module instance never replaces the first;
         * invalidate resets it to null.
         */
        var shared: TAppSwitcher? = null
        private const val TAG = "ReactNative"
        private const val NATIVE_FRAGMENT_TAG = "NativeApp"
    }

    override fun initialize() {
        super.initialize();

        if (shared == null) shared = this;
    }

    override fun getName(): String {
        return "TAppSwitcher"
    }

    /**
     * No constants are exported, so JavaScript receives an empty map.
     */
    override fun getConstants():MutableMap<String, Any>? {
        return HashMap()
    }

    /**
     * This is not a ReactMethod, so only Kotlin code can call it. The fragment is tagged
     * NATIVE_FRAGMENT_TAG, which is the tag stopNativeApp searches for. The cast throws if there
     * is no current activity or it is not an AppCompatActivity.
     */
    fun startNativeApp(fragment: Fragment) {
        val ctx = reactApplicationContext.currentActivity as AppCompatActivity
        val manager = ctx.supportFragmentManager

        if ( manager == null ) {
            throw Error("FragmentManager not found")
        }

        manager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .add(android.R.id.content, fragment, NATIVE_FRAGMENT_TAG)
            .commit()
    }

    /**
     * Resolves with null in every branch. When the tagged fragment exists, resolving waits for
     * runOnCommit, so JavaScript continues only after the removal is applied.
     */
    @ReactMethod
    fun stopNativeApp(promise: Promise?) {
        val secondShared = shared

        if (secondShared == null) {
            promise?.resolve(null)
        } else {

            val ctx = reactApplicationContext.currentActivity as AppCompatActivity
            val manager = ctx.supportFragmentManager
            val fragment: Fragment? = manager.findFragmentByTag(NATIVE_FRAGMENT_TAG)

            if (fragment != null) {
                manager.beginTransaction()
                    .remove(fragment)
                    .runOnCommit {
                        promise?.resolve(null)
                    }.commit()
            } else {
                promise?.resolve(null)
            }
        }
    }

    /**
     * Only emits the event with the payload true. The promise resolves right after emitting, not
     * after any JavaScript listener has handled it.
     */
    @ReactMethod
    fun showAppSwitcher(promise: Promise?) {
        val emitter = reactApplicationContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )
        emitter.emit(
            "showAppSwitcher",
            true,
        )
        promise?.resolve(null)
    }
    @ReactMethod
    fun showMessageCenter(promise: Promise?) {
        val emitter = reactApplicationContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )
        emitter.emit(
            "showMessageCenter",
            true,
        )
        promise?.resolve(null)
    }
    @ReactMethod
    fun showMenu(promise: Promise?) {
        val emitter = reactApplicationContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )
        emitter.emit(
            "showMenu",
            true,
        )
        promise?.resolve(null)
    }

    /**
     * Resolves with true only when a fragment with this tag was found and its removal committed.
     * Null means nothing was removed or no shared instance exists.
     */
    @ReactMethod
    fun hideNativeOverlay(overlayName: String, promise: Promise?) {
        val secondShared = shared

        if (secondShared == null) {
            promise?.resolve(null)
        } else {
            val ctx = reactApplicationContext.currentActivity as AppCompatActivity
            val manager = ctx.supportFragmentManager
            val fragment: Fragment? = manager.findFragmentByTag(overlayName)

            if (fragment != null) {
                manager.beginTransaction()
                    .remove(fragment)
                    .runOnCommit {
                        promise?.resolve(true)
                    }
                    .commit()
            } else {
                promise?.resolve(null)
            }
        }
    }

    /**
     * Builds an AppSwitcherFragment for the "overlay" component, passing overlayName as the
     * "showNativeOverlay" launch option. The fragment is tagged with that same name, so
     * hideNativeOverlay can find it. Showing one name twice adds two fragments, and each hide call
     * removes only one of them.
     */
    @ReactMethod
    fun showNativeOverlay(overlayName: String, promise: Promise?) {
        val secondShared = shared

        if (secondShared == null) {
            promise?.resolve(null)
            return
        } else {
            val ctx = reactApplicationContext.currentActivity as AppCompatActivity
            val manager = ctx.supportFragmentManager
            val fragment: Fragment =
                AppSwitcherFragment.Builder().setComponentName("overlay")
                    .setLaunchOptions(
                        Bundle().apply {
                            putString("showNativeOverlay", overlayName)
                        }).build()

            manager.beginTransaction()
                .add(android.R.id.content, fragment, overlayName)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .runOnCommit {
                    promise?.resolve(true)
                }
                .commit()

        }
    }

    /**
     * The mode change runs on the UI queue thread, and the promise resolves there once the mode is
     * set. Any value other than "dark" or "light", including null, follows the system setting.
     */
    @ReactMethod
    fun setColorScheme(style: String?, promise: Promise) {
        reactApplicationContext.runOnUiQueueThread {
            if ( style.equals("dark") ) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else if ( style.equals("light") ) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }

            promise.resolve(null)
        }
    }

    @ReactMethod
    fun getSettingsBool(key: String?, promise: Promise) {
        // A missing key reads as false. The integer getter reads a missing key as -1 instead, so
        // callers cannot tell a missing key from a stored value equal to the fallback.
        val preferences = PreferenceManager.getDefaultSharedPreferences(reactApplicationContext)
        val value = preferences.getBoolean(key, false)

        promise.resolve(value)
    }

    @ReactMethod
    fun getSettingsInteger(key: String?, promise: Promise) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(reactApplicationContext)
        val value = preferences.getInt(key, -1)

        promise.resolve(value)
    }

    @ReactMethod
    fun getSettingsString(key: String?, promise: Promise) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(reactApplicationContext)
        val value = preferences.getString(key, "")

        promise.resolve(value)
    }

    @ReactMethod
    fun setSettingsString(key: String?, value: String?, promise: Promise) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(reactApplicationContext)
        val editor = preferences.edit()

        editor.putString(key, value)
        // commit writes synchronously, so the promise resolves only after the value is stored.
        editor.commit()

        promise.resolve(null)
    }

    /**
     * Clearing shared turns the overlay methods into plain resolves until another instance
     * initializes.
     */
    override fun invalidate() {
        shared = null
        super.invalidate()
    }

    /**
     * Both listener hooks are empty. Events are emitted whether or not JavaScript has registered
     * listeners.
     */
    @ReactMethod
    fun addListener(eventName: String) { }

    @ReactMethod
    fun removeListeners(count: Int) { }

    /**
     * Not a ReactMethod; it forwards a Kotlin-side message to JavaScript as an "rnlog" event.
     */
    fun rnLog(message: String) {
        val emitter = reactApplicationContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )
        emitter.emit(
            "rnlog",
            message,
        )
    }

    /**
     * Not a ReactMethod; Kotlin callers use it to ask JavaScript to go back through the
     * "navigateBack" event.
     */
    fun navigateBack(promise: Promise?) {
        val emitter = reactApplicationContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        )
        emitter.emit(
            "navigateBack",
            true,
        )
    }

    /**
     * Runs synchronously on the JavaScript thread and returns the value directly. It tries the
     * network country first, then the SIM country, then the first locale's country, skipping any
     * source that is null or blank. For example, a blank network ISO with SIM "de" returns "de".
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getAndroidRegionSync(): String {
        val tm = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.networkCountryIso?.takeIf { it.isNotBlank() }
            ?: tm.simCountryIso?.takeIf { it.isNotBlank() }
            ?: reactApplicationContext.resources.configuration.locales.takeIf { !it.isEmpty }
                ?.get(0)?.country
            ?: ""
    }
}
