package com.mellarel.security.mobileaccess;

import android.os.Parcelable;

/**
 * A reader (door, lock or NFC reader) the SDK can connect to.
 */
public interface Reader extends Parcelable {
    /**
     * @return The reader's identifier: the peripheral's address for Bluetooth readers.
     */
    String getId();

    String getName();
}
