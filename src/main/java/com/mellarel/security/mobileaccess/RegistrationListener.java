package com.mellarel.security.mobileaccess;

public interface RegistrationListener {
    /**
     * Exactly one of credential and error is non-null.
     */
    void onRegistrationCompleted(MobileCredential credential, RegistrationError error);

    /**
     * The invitation needs a second factor and the device supports more than one: the app lets
     * the user choose and answers through the selector.
     */
    void onAuthenticationTypeSelectionRequested(SecondFactorAuthenticationTypeSelector selector);
}
