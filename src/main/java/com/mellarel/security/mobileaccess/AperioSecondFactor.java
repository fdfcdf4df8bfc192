package com.mellarel.security.mobileaccess;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

/**
 * The second factor an Aperio lock may ask for: biometrics, or the device credential when no
 * biometric is enrolled.
 */
interface AperioSecondFactor {
    enum AuthenticatorStatus {
        OK,
        FALLBACK_DEVICE_CREDENTIAL,
        NOT_SUPPORTED
    }

    AuthenticatorStatus canAuthenticate(int authenticatorTypes);

    AuthenticatorStatus authenticate(int authenticatorTypes, FragmentActivity fragmentActivity,
                                     BiometricPrompt.AuthenticationCallback callback);
}
