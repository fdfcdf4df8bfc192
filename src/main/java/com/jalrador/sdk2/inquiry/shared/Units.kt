package com.jalrador.sdk2.inquiry.shared

import android.content.res.Resources

/** This many density-independent pixels, in pixels of the device's screen. */
val Double.pxToDp: Double
  get() = this * Resources.getSystem().displayMetrics.density
