/*
 * Decides whether the device counts as being in China and starts the JPush SDK only then, so
 * devices outside CN never initialize it. isCNRegion is the gate that init checks first.
 * getRegistrationId reads the JPush registration ID without going through that gate.
 */
package com.ixvivik.pace.push

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import cn.jpush.android.api.JPushInterface

object JpushInitializer {

  private const val TAG = "JpushInitializer"

  /**
   * Check if current region is CN (China).
   * Only CN region should initialize JPush.
   */
  private fun isCNRegion(context: Context): Boolean {
    // Without a TelephonyManager the method returns false at once and never reaches the locale
    // fallback.
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
      ?: return false
    val networkCountry = telephonyManager.networkCountryIso ?: ""
    val simCountry = telephonyManager.simCountryIso ?: ""
    
    // Primary check: network country
    if (networkCountry.equals("CN", ignoreCase = true)) {
      return true
    }
    
    // Secondary check: SIM country
    if (simCountry.equals("CN", ignoreCase = true)) {
      return true
    }
    
    // Fallback: device locale
    val locale = context.resources.configuration.locales
    return !locale.isEmpty && locale[0].country.equals("CN", ignoreCase = true)
  }

  /**
   * Initialize JPush SDK if in CN region.
   * Safe to call even if not CN - will skip.
   */
  fun init(context: Context, debug: Boolean = false) {
    if (!isCNRegion(context)) {
      Log.d(TAG, "JPush skipped: not CN region")
      return
    }

    JPushInterface.setDebugMode(debug)
    JPushInterface.init(context)
    Log.d(TAG, "JPush initialized")
  }

  /**
   * Get the current registration ID for JPush.
   */
  fun getRegistrationId(context: Context): String {
    return JPushInterface.getRegistrationID(context)
  }
}
