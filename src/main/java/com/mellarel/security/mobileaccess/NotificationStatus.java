/*
 * Read state of a notification, with an int code for storage (getValue and parse) and a lowercase
 * name from stringValue.
 */
package com.mellarel.security.mobileaccess;

public enum NotificationStatus implements StringValueConvertible {
    UNREAD(0),
    READ(1);
    
    private final int mValue;

    NotificationStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
    
    /**
     * Scans the constants linearly; a code with no match, such as 2, throws FatalError instead of
     * returning null.
     */
    public static NotificationStatus parse(int value) {
        for (final NotificationStatus status : NotificationStatus.values())
            if (status.mValue == value)
                return status;
        
        throw new FatalError("Unknown notification status");
    }

    @Override
    public String stringValue() {
        switch (this) {
        case UNREAD  : return "unread";
        case READ    : return "read";
        default: throw new FatalError("Impossible value for " + NotificationStatus.class.getSimpleName() + " enum");
        }
    }
}
