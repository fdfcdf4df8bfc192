package com.mellarel.security.mobileaccess;

/**
 * The status an Aperio lock sends in its end-of-transaction fragment (header 0xE1, one status
 * byte). The byte values are this SDK's choice, written down here once: 0x00 success, 0x01 access
 * rejected, 0x02 rejected by anti-passback, 0x03 message timeout, 0x04 fragment timeout, 0x05
 * connection timeout, 0x06 any other lock-side error.
 */
enum AperioBleStatus {
    SUCCESS(0x00),
    REJECTED(0x01),
    ANTI_PASSBACK_REJECTED(0x02),
    MESSAGE_TIMEOUT(0x03),
    FRAGMENT_TIMEOUT(0x04),
    CONNECTION_TIMEOUT(0x05),
    ERROR(0x06);

    private final byte mValue;

    AperioBleStatus(int value) {
        mValue = (byte) value;
    }

    byte getValue() {
        return mValue;
    }

    /**
     * @return The status of the byte, or null for a byte that is no status.
     */
    static AperioBleStatus parse(byte value) {
        for (AperioBleStatus status : values()) {
            if (status.mValue == value) {
                return status;
            }
        }
        return null;
    }
}
