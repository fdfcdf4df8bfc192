package com.mellarel.security.mobileaccess;

import java.util.List;

/**
 * The outcome of sending a push notification token to the cloud.
 */
public abstract class SendNotificationTokenResult {

    /** The token was sent for these credentials. */
    public static class Success extends SendNotificationTokenResult {
        public final List<MobileCredential> mobileCredentials;

        public Success(List<MobileCredential> mobileCredentials) {
            this.mobileCredentials = mobileCredentials;
        }
    }

    public static class Failure extends SendNotificationTokenResult {
        public final Throwable error;

        public Failure(Throwable error) {
            this.error = error;
        }
    }
}
