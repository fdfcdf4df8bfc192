package com.sydalia.direct.internal

/** The Android release the SDK runs on, sent with every log event. */
internal val platformVersion: String
    get() = DeviceInfo.osVersion(DeviceInfo())
