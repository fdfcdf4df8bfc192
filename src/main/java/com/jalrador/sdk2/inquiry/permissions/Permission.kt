package com.jalrador.sdk2.inquiry.permissions

import android.Manifest

/** The device permissions the inquiry steps ask for. */
enum class Permission {
  Camera,
  Microphone,
  Location;

  fun toPermissionString(): String = when (this) {
    Camera -> Manifest.permission.CAMERA
    Microphone -> Manifest.permission.RECORD_AUDIO
    Location -> Manifest.permission.ACCESS_FINE_LOCATION
  }
}
