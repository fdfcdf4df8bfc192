package com.jalrador.sdk2.inquiry.shared.systemUiController

import android.view.Window
import javax.inject.Inject

/** Colours the system bars of the window the inquiry runs in. */
class SystemUiController @Inject constructor() {
  fun setStatusBarColor(window: Window, color: Int) {
    window.statusBarColor = color
  }
}
