package com.jalrador.sdk2.inquiry.shared.ui

import android.view.View
import android.view.ViewTreeObserver

/** Runs [block] once, just before the next draw, and skips that frame so the next one shows its result. */
fun View.addOneShotPreDrawListenerAndDiscardFrame(block: () -> Unit) {
  viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
      if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(this)
      block()
      return false
    }
  })
}
