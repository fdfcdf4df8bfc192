package com.mellarel.security.mobileaccess;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

/**
 * Second factor asked for by an Aperio lock before it reads the credential.
 */
interface AperioSecondFactor {

    AuthenticatorStatus canAuthenticate(int authenticatorTypes);

    /**
     * Shows the prompt; the outcome arrives through the callback.
     */
    AuthenticatorStatus authenticate(int authenticatorTypes, FragmentActivity fragmentActivity, BiometricPrompt.AuthenticationCallback callback);

    enum AuthenticatorStatus {
        OK,
        FALLBACK_DEVICE_CREDENTIAL,
        NOT_SUPPORTED
    }
}
