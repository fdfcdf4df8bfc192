package com.mellarel.security.mobileaccess;

/**
 * A reader needs a second factor that this device could not give.
 */
public abstract class SecondFactorError extends Error {

    /** The reader asks for a FIDO second factor (user verification) that the credential lacks. */
    public static class FidoSecondFactorRequired extends SecondFactorError {
    }

    /** A secure authenticator (biometric or device credential) is required but not available. */
    public static class SecureAuthenticatorRequired extends SecondFactorError {
    }
}
