/*
 * Wraps the AndroidX BiometricPrompt for one activity and turns its callbacks into an observable
 * outcome. The constructor prepares a strong-biometric prompt whose callbacks run on the main
 * thread and feed one shared subject; authenticate shows the prompt, optionally bound to a
 * Signature, and returns that subject. Success emits a null value and completes it, while a
 * terminal prompt error ends it with a FidoASMException carrying a mapped ASM status.
 */
package com.mellarel.security.fidoauthenticators;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

import java.security.Signature;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the biometric prompt and provides an RXbridge to Fidoauthenticators data.
 */
class FidoBiometricAuthenticationManager
{
    private static final Logger LOG = LoggerFactory.getLogger(FidoBiometricAuthenticationManager.class);

    private final BiometricManager mBiometricManager;
    private final BiometricPrompt mBiometricPrompt;
    private final BiometricPrompt.PromptInfo mPromptInfo;
    /**
     * Shared by every authenticate call on this instance; it is ended by the first success or
     * terminal error.
     */
    private final PublishSubject<Void> mOnAuthenticationResult = PublishSubject.create();

    FidoBiometricAuthenticationManager(final FragmentActivity fragmentActivity, final String title, final String description)
    {
        mBiometricManager = BiometricManager.from(fragmentActivity);

        final Executor executor = ContextCompat.getMainExecutor(fragmentActivity);

        // Only BIOMETRIC_STRONG is allowed and device credentials are not, so BiometricPrompt
        // requires negative button text here; pressing it is reported as ERROR_NEGATIVE_BUTTON.
        mPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setDescription(description)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText(fragmentActivity.getString(R.string.cancel))
                .build();

        mBiometricPrompt = new BiometricPrompt(fragmentActivity, executor,
                new BiometricPrompt.AuthenticationCallback()
                {
                    @Override
                    public void onAuthenticationError(final int errorCode, @NonNull final CharSequence errString)
                    {
                        super.onAuthenticationError(errorCode, errString);
                        LOG.error("Authentication error code: {} with errString: {}", errorCode, errString);

                        final FidoASMStatusCode status;

                        // Only the negative button counts as a user cancel; any other code,
                        // including ERROR_USER_CANCELED, maps to access denied.
                        switch(errorCode)
                        {
                            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                                status = FidoASMStatusCode.UAF_ASM_STATUS_USER_CANCELLED;
                                break;

                            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                            case BiometricPrompt.ERROR_LOCKOUT:
                                status = FidoASMStatusCode.UAF_ASM_STATUS_USER_LOCKOUT;
                                break;

                            default:
                                status = FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED;
                                break;
                        }

                        final FidoASMException error = new FidoASMException(errString.toString(), status, null);
                        mOnAuthenticationResult.onError(error);
                    }

                    // A biometric that is read but not recognised is not terminal: the prompt
                    // stays open for another try, so nothing is emitted.
                    @Override
                    public void onAuthenticationFailed()
                    {
                        super.onAuthenticationFailed();
                        LOG.debug("Authentication failed");
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull final BiometricPrompt.AuthenticationResult result)
                    {
                        super.onAuthenticationSucceeded(result);
                        LOG.debug("Authentication succeeded.");
                        // Null is the only value a Void observable can carry; it just signals
                        // success before completion.
                        mOnAuthenticationResult.onNext(null);
                        mOnAuthenticationResult.onCompleted();
                    }
                }
        );
    }

    void cancelAuthentication()
    {
        // Only cancels while no success has been recorded on the subject.
        if(!mOnAuthenticationResult.hasCompleted()  && mBiometricPrompt!=null)
            mBiometricPrompt.cancelAuthentication();
    }

    boolean canAuthenticate()
    {
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, yields
        // false.
        return mBiometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    Observable<Void> authenticate(final Signature sig)
    {
        // This throws synchronously rather than through the returned observable, so callers must
        // catch FatalError around the call itself.
        if(!canAuthenticate())
        {
            throw new FatalError("User does not have biometric hardware or no fingerprints/face enrolled");
        }
        // Wrapping the Signature in a CryptoObject ties the prompt to it, so after success the
        // caller signs with that same Signature instance.
        final BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(sig);
        mBiometricPrompt.authenticate(mPromptInfo, crypto);
        return mOnAuthenticationResult;
    }

    Observable<Void> authenticate()
    {
        if(!canAuthenticate())
        {
            throw new FatalError("User does not have biometric hardware or no fingerprints/face enrolled");
        }
        // No CryptoObject is bound, so success here confirms the user without any cryptographic
        // object attached.
        mBiometricPrompt.authenticate(mPromptInfo);
        return mOnAuthenticationResult;
    }
}
