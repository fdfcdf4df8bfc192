/*
 * Adds policy handling to UAF requests. After the header is parsed, the constructor reads the
 * "policy" node into a FidoUAFPolicy. evaluatePolicy filters authenticators through that policy.
 * getChosenAuthenticator then reduces the survivors to one: it returns a single authenticator
 * directly, and otherwise shows a main-thread dialog with one button per verification kind. The
 * Observable it returns emits the authenticator for the pressed button and then completes.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.mellarel.rx.Observable;

import java.util.List;

/**
 * Abstract base class for FIDO UAF requests that contain authenticator policy,
 * such as {@link FidoUAFRegistrationRequest}.
 * <p>
 * This request contains data associated with FIDO UAF requests that have policy.
 */
abstract class FidoUAFRequestWithPolicy extends FidoUAFRequest {

    final FidoUAFPolicy policy;

    FidoUAFRequestWithPolicy(JSONWrapper json) throws FidoUAFException {
        super(json);

        JSONWrapper policyJson = json.get("policy");
        policyJson.asJsonObject();
        this.policy = new FidoUAFPolicy(policyJson);
    }

    /**
     * Filtering is left entirely to FidoUAFPolicy.evaluate.
     */
    List<FidoAuthenticatorMetadata> evaluatePolicy(List<FidoAuthenticatorMetadata> authenticators) {
        return policy.evaluate(authenticators);
    }

    Observable<FidoAuthenticatorMetadata> getChosenAuthenticator(List<FidoAuthenticatorMetadata> authenticators, Context context) {
        // With exactly one candidate, no dialog is shown and that candidate is emitted at once.
        if (authenticators.size() == 1) {
            return Observable.just(authenticators.get(0));
        }

        // Pick one authenticator per verification kind, then let the user choose between them
        FidoAuthenticatorMetadata noUserVerification = null;
        FidoAuthenticatorMetadata userVerificationByFingerprint = null;
        FidoAuthenticatorMetadata userVerificationByPasscode = null;
        // Each authenticator fills at most one slot, tested in the order none, fingerprint,
        // passcode. A later authenticator overwrites an earlier one in the same slot. For example,
        // with two fingerprint authenticators only the second is offered. Authenticators with none
        // of the three kinds are never offered.
        for (FidoAuthenticatorMetadata metadata : authenticators) {
            if (metadata.userVerification.contains(FidoUserVerify.USER_VERIFY_NONE)) {
                noUserVerification = metadata;
            } else if (metadata.userVerification.contains(FidoUserVerify.USER_VERIFY_FINGERPRINT)) {
                userVerificationByFingerprint = metadata;
            } else if (metadata.userVerification.contains(FidoUserVerify.USER_VERIFY_PASSCODE)) {
                userVerificationByPasscode = metadata;
            }
        }

        // Final copies let the button lambdas capture the chosen slots.
        final FidoAuthenticatorMetadata fingerAuth = userVerificationByFingerprint;
        final FidoAuthenticatorMetadata passAuth = userVerificationByPasscode;
        final FidoAuthenticatorMetadata noAuth = noUserVerification;
        // The dialog is not cancelable, so the Observable emits only when one of the added buttons
        // is pressed. Each button emits its authenticator and then completes.
        return Observable.<FidoAuthenticatorMetadata>create(subscriber -> {
            // Building and showing the AlertDialog must happen on the main thread; subscribeOn
            // below schedules this block there, and this check asserts it.
            Utils.verifyMainThread();
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("Select Auth Type")
                    .setMessage("Select authenticator type")
                    .setCancelable(false);
            if (fingerAuth != null) {
                builder.setPositiveButton("Biometric", (dialogInterface, i) -> {
                    subscriber.onNext(fingerAuth);
                    subscriber.onCompleted();
                });
            }
            if (passAuth != null) {
                builder.setNegativeButton("Passcode", (dialogInterface, i) -> {
                    subscriber.onNext(passAuth);
                    subscriber.onCompleted();
                });
            }
            if (noAuth != null) {
                builder.setNeutralButton("Silent", (dialogInterface, i) -> {
                    subscriber.onNext(noAuth);
                    subscriber.onCompleted();
                });
            }
            builder.show();
        }).subscribeOn((Clock.wrap(AndroidMainThreadScheduler.getInstance()))); // Dialog must be shown on Main Thread.
    }

}
