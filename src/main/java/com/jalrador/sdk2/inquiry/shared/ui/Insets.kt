package com.jalrador.sdk2.inquiry.shared.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Calls [block] with the window insets each time they change, and once they are first applied. */
fun View.onInsetsChanged(block: (WindowInsetsCompat) -> Unit) {
  ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
    block(insets)
    insets
  }
  ViewCompat.requestApplyInsets(this)
}
