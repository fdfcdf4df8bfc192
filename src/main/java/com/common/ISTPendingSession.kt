/*
 * Keeps app-wide pending values (a notification, the selected year and country, the app version
 * name and code) plus a pending URI. Each value is a delegated property backed by its own
 * PendingData, so clearing one leaves the others untouched. Only the notification, year and
 * country have clear methods. The companion object holds the one shared instance.
 */
package com.common

import android.net.Uri
import androidx.lifecycle.MutableLiveData

class ISTPendingSession<T> {

  private val pendingNotificationDelegate = PendingData<T>()
  private val selectedYearDelegate = PendingData<T>()
  private val selectedCountryDelegate = PendingData<T>()
  private val appVersionNameDelegate = PendingData<T>()
  private val appVersionCodeDelegate = PendingData<T>()

  val pendingUriLiveData = MutableLiveData<Uri>()

  var pendingNotification: T by pendingNotificationDelegate
  var selectedYear: T by selectedYearDelegate
  var selectedCountry: T by selectedCountryDelegate
  var appVersionName: T by appVersionNameDelegate
  var appVersionCode: T by appVersionCodeDelegate

  fun clearPendingNotification() {
    pendingNotificationDelegate.clear()
  }

  fun clearSelectedYear() {
    selectedYearDelegate.clear()
  }

  fun clearSelectedCountry() {
    selectedCountryDelegate.clear()
  }

  /**
   * postValue may be called from any thread; observers receive the value later on the main thread,
   * and if several posts arrive before delivery, only the last one is seen.
   */
  fun setPendingUri(uri: Uri?) {
    pendingUriLiveData.postValue(uri)
  }

  companion object {
    /**
     * Created once when the class loads, so every getInstance call returns this same object.
     */
    private val instance = ISTPendingSession<Any>()
    fun getInstance(): ISTPendingSession<Any> {
      return instance
    }
  }

}
