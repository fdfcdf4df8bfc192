package com.mellarel.security.mobileaccess;

import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

    /**
     * The SDK's database file in the app's database folder when configure is given no name.
     */
    private static final String DEFAULT_DATABASE_NAME = "mobileaccess.db";

    private static MobileAccess sInstance;

    private MobileAccessProvider() {
    }

    /**
     * Builds the SDK once the app starts; {@link #getInstance()} returns it afterwards.
     *
     * @param databaseName name of the SDK's database file in the app's own database folder; null for the default
     * @param enabledFeatures the optional features to turn on; null for none
     * @param extras "smsRetrieverHash" (String) and "relayAttackTolerance" (Integer), both optional
     */
    @MainThread
    @NonNull
    public static synchronized MobileAccess configure(@NonNull Application application,
                                                      @Nullable String databaseName,
                                                      @Nullable NotificationsConfiguration notificationsConfiguration,
                                                      @Nullable EnumSet<SdkFeature> enabledFeatures,
                                                      @NonNull CloudTlsValidationMode tlsValidationMode,
                                                      @Nullable Map<String, Object> extras) {
        String databaseFile = application.getDatabasePath(
                databaseName != null ? databaseName : DEFAULT_DATABASE_NAME).getPath();
        sInstance = new DefaultMobileAccess(application, databaseFile, tlsValidationMode,
                enabledFeatures != null ? enabledFeatures : EnumSet.noneOf(SdkFeature.class),
                notificationsConfiguration, extras);
        return sInstance;
    }

    /**
     * The SDK built by the last {@link #configure}; null before it.
     */
    public static synchronized MobileAccess getInstance() {
        return sInstance;
    }
}
