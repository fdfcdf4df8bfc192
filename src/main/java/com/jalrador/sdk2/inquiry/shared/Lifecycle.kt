package com.jalrador.sdk2.inquiry.shared

import android.content.Context
import android.content.ContextWrapper
import androidx.lifecycle.LifecycleOwner

/** The activity (or other lifecycle owner) a view context belongs to. */
fun requireLifecycleOwner(context: Context): LifecycleOwner {
  var current: Context? = context
  while (current != null) {
    if (current is LifecycleOwner) return current
    current = (current as? ContextWrapper)?.baseContext
  }
  throw IllegalStateException("$context is not attached to a LifecycleOwner")
}
