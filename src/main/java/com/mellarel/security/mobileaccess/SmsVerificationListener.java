package com.mellarel.security.mobileaccess;

/**
 * Told how confirming the SMS code went; after an error the app may submit another code.
 */
public interface SmsVerificationListener {
    void onSmsVerificationSucceeded();

    void onSmsVerificationError(SmsVerificationError error);
}
