package com.mellarel.security.mobileaccess;

import java.util.Date;

/**
 * A notification associated with a Mobile Credential.
 */
public class Notification {
    private final long mId;
    private final MobileCredential mCredential;
    private final String mTitle;
    private final String mBody;
    private final Date mOccurrenceTime;
    private final NotificationStatus mStatus;

    Notification(long id,
                 MobileCredential credential,
                 String title,
                 String body,
                 Date occurrenceTime,
                 NotificationStatus status) {

        mId = id;
        mCredential = credential;
        mTitle = title;
        mBody = body;
        mOccurrenceTime = occurrenceTime;
        mStatus = status;
    }

    /**
     * Copies the stored fields; the credential comes from the caller rather than from
     * notification.
     */
    Notification(MobileCredential credential, Database.BroadcastNotification notification) {
        mId = notification.id;
        mCredential = credential;
        mTitle = notification.title;
        mBody = notification.body;
        mStatus = notification.status;
        mOccurrenceTime = notification.occurrenceTime;
    }

    /**
     * Copy with a new status; every other field, including the ID, is taken from original.
     */
    Notification(Notification original, NotificationStatus status) {
        mId = original.mId;
        mCredential = original.mCredential;
        mTitle = original.mTitle;
        mBody = original.mBody;
        mOccurrenceTime = original.mOccurrenceTime;
        mStatus = status;
    }

    /**
     * The ID of this notification.
     *
     * @return the ID
     */
    public long getId() {
        return mId;
    }

    /**
     * The Mobile Credential associated with this notification.
     *
     * @return the credential
     */
    public MobileCredential getMobileCredential() {
        return mCredential;
    }

    /**
     * The title of this notification.
     *
     * @return the title
     */
    public String getTitle() { return mTitle; }

    /**
     * The body text of this notification.
     *
     * @return the body text
     */
    public String getBody() {
        return mBody;
    }

    /**
     * The time this notification was triggered.
     *
     * @return the trigger time
     */
    public Date getOccurrenceTime() {
        return mOccurrenceTime;
    }

    /**
     * The current status of this notification.
     *
     * @return the notification status
     */
    public NotificationStatus getStatus() {
        return mStatus;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        // mTitle, mBody and mOccurrenceTime must be non-null on this side. Credentials are
        // compared by ID, and two null credentials count as equal.
        Notification notification = (Notification) other;
        return mId == notification.mId
                && credentialsEqual(mCredential, notification.mCredential)
                && mTitle.equals(notification.mTitle)
                && mBody.equals(notification.mBody)
                && mOccurrenceTime.equals(notification.mOccurrenceTime)
                && mStatus == notification.mStatus;
    }

    /**
     * Two nulls are equal and one null is not; otherwise getId() values are compared with equals,
     * so the credential objects need not be the same instance.
     */
    private static boolean credentialsEqual(MobileCredential cred1, MobileCredential cred2) {
        if (cred1 == null) {
            return cred2 == null;
        }

        if (cred2 == null) {
            return false;
        }

        return cred1.getId().equals(cred2.getId());
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ID into 32 bits, as Long.hashCode does. Equal notifications share an
        // ID, so they share a hash. E.g. id 0x100000002 gives 0x100000002 ^ 0x1 = 0x100000003,
        // which truncates to 3.
        return (int) (mId ^ (mId >>> 32));
    }
}
