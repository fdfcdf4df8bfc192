package com.mellarel.security.mobileaccess;

/**
 * Told about automatic access attempts, and when an NFC exchange needs the phone back at the
 * reader.
 */
public interface AutomaticAccessListener extends AccessListener {
    void onReturnToReaderRequired(Reader reader);

    void onReturnedToReader(Reader reader);
}
