/*
 * Returns the running Android release string, picking its source by SDK level, and hands out a
 * shared serializer instance.
 */
package com.sydalia.direct.internal;

import android.os.Build;

import kotlinx.serialization.KSerializer;

public final class DeviceInfo {

    public final KSerializer<DLLogEvent> serializer() {
        return DeviceInfoSerializer.INSTANCE;
    }

    // RELEASE_OR_CODENAME is only available from API 30.
    public static final String osVersion(DeviceInfo deviceInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Build.VERSION.RELEASE_OR_CODENAME
                : Build.VERSION.RELEASE;
    }

}
