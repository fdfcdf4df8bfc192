/*
 * Errors emitted on the notification error stream. Each subclass gives a string code through
 * stringValue. The base equality compares only the exact runtime class, so two
 * NotificationsDisabled or CloudConnectionError instances are equal whatever their causes.
 * MobileCredentialNotFound narrows this to the credential id, and Unexpected narrows it to the
 * cause's message. Extending Error makes these unchecked throwables.
 */
package com.mellarel.security.mobileaccess;

public abstract class NotificationUpdateError extends Error implements StringValueConvertible {
    NotificationUpdateError() {
    }

    NotificationUpdateError(Throwable e) {
        super(e);
    }

    @Override
    public boolean equals(Object object) {
        return (object != null) && object.getClass().equals(this.getClass());
    }

    @Override
    public int hashCode() {
        // getClass is final, so super.getClass() returns the runtime class. Hashing it agrees with
        // the class-only equals.
        return super.getClass().hashCode();
    }

    public static class MobileCredentialNotFound extends NotificationUpdateError {

        private final String mCredentialId;

        public MobileCredentialNotFound(String credentialId) {
            mCredentialId = credentialId;
        }

        public String getCredentialId() {
            return mCredentialId;
        }

        @Override
        public String stringValue() {
            return "mobileCredentialNotFound";
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof  MobileCredentialNotFound)) {
                return false;
            }

            // The id must be non-null in both instances, and because the check uses instanceof, a
            // subclass instance can also compare equal.
            return ((MobileCredentialNotFound) obj).mCredentialId.equals(mCredentialId);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + mCredentialId.hashCode();
        }
    }

    public static class Unexpected extends NotificationUpdateError {
        public Unexpected(Throwable error) {
            super(error);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Unexpected)) {
                return false;
            }

            Unexpected other = (Unexpected) obj;
            // Both instances must have a cause. Two causes with null messages compare equal, and
            // otherwise the messages must match.
            final String message = other.getCause().getMessage();

            if (message == null)
                return this.getCause().getMessage() == null;

            return message.equals(this.getCause().getMessage());
        }

        @Override
        public int hashCode() {
            int hash = super.hashCode();

            // The message is mixed into the hash only when present, matching equals, which treats
            // two null messages as equal.
            if (getCause() != null &&
                getCause().getMessage() != null) {
                hash = hash * 31 + getCause().getMessage().hashCode();
            }

            return hash;
        }

        @Override
        public String stringValue() {
            return "unexpected";
        }
    }

    public static class NotificationsDisabled extends NotificationUpdateError {

        @Override
        public String stringValue() {
            return "notificationsDisabled";
        }
    }

    public static class CloudConnectionError extends NotificationUpdateError {

        public CloudConnectionError() {

        }

        public CloudConnectionError(Throwable e) {
            super(e);
        }

        @Override
        public String stringValue() {
            return "cloudConnectionError";
        }
    }
}
