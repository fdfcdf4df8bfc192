/*
 * Checks whether the device can use the requested authenticators, then shows an androidx
 * BiometricPrompt. canAuthenticate returns OK when BiometricManager reports success,
 * FALLBACK_DEVICE_CREDENTIAL when it does not but the keyguard reports a secure device, and
 * NOT_SUPPORTED otherwise. authenticate runs that check first and returns early on NOT_SUPPORTED;
 * otherwise it builds and starts the prompt, and the result reaches the caller's callback rather
 * than the return value.
 */
package com.mellarel.security.mobileaccess;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link AperioSecondFactor} that uses android's Biometric Prompt.
 */
class AperioSecondFactorCompat implements AperioSecondFactor {
    private static final Logger LOG = LoggerFactory.getLogger(AperioSecondFactorCompat.class);
    private final Context mContext;

    AperioSecondFactorCompat(Context context) {
        mContext = context;
    }

    @Override
    public AuthenticatorStatus canAuthenticate(int authenticatorTypes) {
        // authenticatorTypes is a bit mask of BiometricManager.Authenticators flags, passed
        // through unchanged.
        int canAuthenticate = BiometricManager.from(mContext).canAuthenticate(authenticatorTypes);
        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            return AuthenticatorStatus.OK;
        }

        // The keyguard service can be absent, so null counts as no fallback; isDeviceSecure is
        // true when a PIN, pattern or password is set.
        final KeyguardManager keyguardManager = ContextCompat.getSystemService(mContext, KeyguardManager.class);
        if (keyguardManager != null && keyguardManager.isDeviceSecure()) {
            LOG.warn("Checking for a supported device authenticator failed with: {}, but fallback is enabled", canAuthenticate);
            return AuthenticatorStatus.FALLBACK_DEVICE_CREDENTIAL;
        }

        LOG.warn("Checking for a supported device authenticator failed with: {}", canAuthenticate);
        return AuthenticatorStatus.NOT_SUPPORTED;
    }

    @Override
    public AuthenticatorStatus authenticate(int authenticatorTypes, FragmentActivity fragmentActivity, BiometricPrompt.AuthenticationCallback callback) {
        try {
            AuthenticatorStatus authenticatorStatus = canAuthenticate(authenticatorTypes);
            if (authenticatorStatus == AuthenticatorStatus.NOT_SUPPORTED) {
                LOG.error("Cannot authenticate as authenticators are missing");
                return authenticatorStatus;
            }

            // The prompt delivers the callback on the main thread.
            final Executor executor = ContextCompat.getMainExecutor(mContext);
            final BiometricPrompt biometricPrompt = new BiometricPrompt(fragmentActivity, executor, callback);
            final BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(mContext.getString(R.string.ggl_aperio_2fa_title))
                .setSubtitle(mContext.getString(R.string.ggl_aperio_2fa_description));

            // In the fallback case the prompt allows the device credential and does not restrict
            // it to the requested authenticator mask.
            if (authenticatorStatus == AuthenticatorStatus.FALLBACK_DEVICE_CREDENTIAL) {
                biometricPrompt.authenticate(promptInfoBuilder
                    .setDeviceCredentialAllowed(true)
                    .build());
            } else {
                // androidx requires negative button text when device credential is not allowed and
                // rejects it when it is, so build() would throw if the button were set the other
                // way.
                if ((authenticatorTypes & BiometricManager.Authenticators.DEVICE_CREDENTIAL) == 0) {
                    promptInfoBuilder.setNegativeButtonText(mContext.getString(android.R.string.cancel));
                }
                biometricPrompt.authenticate(promptInfoBuilder
                    .setAllowedAuthenticators(authenticatorTypes)
                    .build());
            }

            // The prompt has only been started here; the caller learns success or failure through
            // the callback.
            return authenticatorStatus;
        } catch (Exception e) {
            // Any failure while building or showing the prompt is logged and turned into
            // SecureAuthenticatorRequired, and the original exception is not passed on.
            LOG.error("Building and authenticating with Biometric Prompt failed", e);
            throw new SecondFactorError.SecureAuthenticatorRequired();
        }
    }
}
