package com.mellarel.security.mobileaccess;

/**
 * Handed to the app to choose the second factor for a registration.
 */
public interface SecondFactorAuthenticationTypeSelector {
    /**
     * @param confirmed false when the user cancels.
     * @param type      The chosen authentication type.
     */
    void select(boolean confirmed, SecondFactorAuthenticationType type);
}
