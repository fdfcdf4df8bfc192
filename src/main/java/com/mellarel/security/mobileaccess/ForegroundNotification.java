/*
 * Holds, as final fields set once, what the Bluetooth foreground service's notification is built
 * from: channel id, pending intent, icon resource id, body text and an ARGB colour.
 */
package com.mellarel.security.mobileaccess;

import android.app.PendingIntent;

/**
 * The notification of the Bluetooth foreground service.
 */
class ForegroundNotification {
    final String channelId;
    final PendingIntent pendingIntent;
    final int iconId;
    final String body;
    final int colorArgb;

    ForegroundNotification(String channelId, PendingIntent pendingIntent, int iconId, String body, int colorArgb) {
        this.channelId = channelId;
        this.pendingIntent = pendingIntent;
        this.iconId = iconId;
        this.body = body;
        this.colorArgb = colorArgb;
    }
}
