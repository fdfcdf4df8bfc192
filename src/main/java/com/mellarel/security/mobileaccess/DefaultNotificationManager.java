/*
 * Gives the rest of the program a view of the Android notification settings, and prefixes
 * push-token strings with a label chosen from the app's package name.
 */
package com.mellarel.security.mobileaccess;

import android.app.NotificationChannel;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import java.util.Objects;

class DefaultNotificationManager implements NotificationManager {

    private final String mPackageName;
    private final NotificationManagerCompat mNotificationManagerCompat;
    private final android.app.NotificationManager mNotificationManager;

    DefaultNotificationManager(final Context applicationContext) {
        mPackageName = applicationContext.getPackageName();
        mNotificationManagerCompat = NotificationManagerCompat.from(applicationContext);
        mNotificationManager = Objects.requireNonNull((android.app.NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String notificationTokenPrefix() {
        // Only four package names are recognised; any other package throws, so token encoding
        // fails outright instead of producing an unlabelled token.
        switch (mPackageName) {
            case "com.mellarel.sb":
                return "CcpEndUserApp";
            case "com.mellarel.sb.dev":
                return "CcpEndUserAppDev";
            case "com.mellarel.security.commandcentrecardholderapp":
                return "MobileConnect";
            case "com.mellarel.security.commandcentrecardholderapp.dev":
                return "MobileConnectDev";
            default:
                throw new FatalError("Unknown bundle ID; can't configure notifications");
        }
    }

    @Override
    public boolean areNotificationsEnabled() {
        return mNotificationManagerCompat.areNotificationsEnabled();
    }

    @Override
    public String encodeFirebaseToken(final String firebaseToken) {
        // The result is the prefix, a closing-brace separator, then the token, for example the
        // prefix followed by "}abc" for the token "abc".
        return notificationTokenPrefix() + "}" + firebaseToken;
    }

    @Override
    public boolean isNotificationChannelEnabled(final String channelId) {
        final NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
        // A channel that does not exist counts as disabled.
        if (channel == null) {
            return false;
        }
        // Channels at low importance or above count as enabled, so min and none importance are
        // treated as off.
        return channel.getImportance() >= android.app.NotificationManager.IMPORTANCE_LOW;
    }
}
