package com.mellarel.security.mobileaccess;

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
