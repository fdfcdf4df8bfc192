package com.mellarel.security.mobileaccess;

import android.app.Application;

import java.util.EnumSet;
import java.util.Map;

/**
 * Entry point of the mobile access SDK.
 */
public final class MobileAccessProvider {
    /**
     * The length of a TOTP code's time step (RFC 6238), in seconds.
     */
    public static final Integer TOTP_ALLOWABLE_TIME_WINDOW_SECONDS = 30;

    private static MobileAccess sInstance;

    private MobileAccessProvider() {
    }

    /**
     * Sets up the SDK once, at the application's start.
     *
     * @param databaseFile  The SDK's database file; null for "mobileaccess.db" among the app's databases.
     * @param enabledFeatures The optional features to run; null for none.
     * @param extras        "smsRetrieverHash" (String) and "relayAttackTolerance" (Integer), or null.
     */
    public static synchronized MobileAccess configure(Application application, String databaseFile,
                                                      NotificationsConfiguration notificationsConfiguration,
                                                      EnumSet<SdkFeature> enabledFeatures,
                                                      CloudTlsValidationMode tlsValidationMode,
                                                      Map<String, Object> extras) {
        String file = databaseFile != null ? databaseFile : application.getDatabasePath("mobileaccess.db").getPath();
        sInstance = new DefaultMobileAccess(application, file, tlsValidationMode,
                enabledFeatures != null ? enabledFeatures : EnumSet.noneOf(SdkFeature.class),
                notificationsConfiguration, extras);
        return sInstance;
    }

    /**
     * @return The SDK set up by configure.
     * @throws IllegalStateException before configure.
     */
    public static synchronized MobileAccess getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("MobileAccessProvider.configure must be called first");
        }
        return sInstance;
    }
}
