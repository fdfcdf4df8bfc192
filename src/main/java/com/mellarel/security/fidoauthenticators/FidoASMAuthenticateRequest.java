/*
 * Serves a FIDO UAF authenticate request for one authenticator. process checks its inputs, loads
 * the stored registrations for the authenticator's AAID and asks getSelectedRegistration for a key
 * handle. That step may run authenticateIfRequired and show a username dialog through
 * getChosenKeyID. process then builds a FidoEngine for the chosen key and passes it to the
 * biometric, PIN or silent authenticator that matches the AAID. It wraps the resulting assertion
 * in a JSON response. Most failures become a FidoASMResponse carrying a status code rather than an
 * error signal, and the final result is observed on the Android main-thread scheduler.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.appcompat.app.AlertDialog;

import com.mellarel.rx.Observable;
import com.mellarel.rx.schedulers.Schedulers;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FidoASMAuthenticateRequest extends FidoASMRequest {
    private static final Logger LOG = LoggerFactory.getLogger(FidoASMAuthenticateRequest.class);

    /**
     * Parsed request input: appID picks the registration, keyIDs may be null, empty or a list of
     * base64url key IDs, and finalChallenge is handed to the FidoEngine.
     */
    final FidoASMAuthenticateIn args;

    /**
     * The superclass parses the common request fields and the "args" object becomes
     * FidoASMAuthenticateIn; parse failures propagate as FidoASMException.
     */
    FidoASMAuthenticateRequest(JSONWrapper json) throws FidoASMException {
        super(json);
        this.args = new FidoASMAuthenticateIn(json.get("args"));
    }

    /**
     * Builds the request in code with the request type fixed to "Authenticate".
     */
    FidoASMAuthenticateRequest(FidoVersion fidoVersion, int authenticatorIndex, FidoASMAuthenticateIn args, FidoExtension[] exts) {
        super("Authenticate", fidoVersion, authenticatorIndex, exts);
        this.args = args;
    }

    @Override
    public Observable<FidoASMResponse> process(final FidoASM asm, final Context androidContext, final TitleAndDescription titleAndDescription) {
        // A missing context is thrown at once as a FatalError, not reported as a status response.
        if (androidContext == null) {
            throw new FatalError("context is required for FidoASMAuthenticateRequest");
        }

        final FidoASMAuthenticatorInfo authenticatorInfo;
        try {
            // A failed lookup is returned as a response with the exception's own status code and
            // response data.
            authenticatorInfo = asm.lookupAuthenticatorInfo(this.authenticatorIndex);
        } catch (FidoASMException e) {
            LOG.error("Failed to lookup authenticator", e);
            return Observable.just(new FidoASMResponse(e.statusCode, e.responseData));
        }

        // Get the registrations for this authenticator, then pass them to a new function
        FidoASMPersistenceAppRegistration[] registrations = asm.getRegistrations(androidContext, authenticatorInfo.aaid);
        // Error if there are no registrations
        if (registrations.length == 0) {
            // An authenticator with no stored registrations at all is reported as
            // AUTHENTICATOR_DISCONNECTED.
            LOG.error("No registrations found for authenticator: {}", authenticatorInfo.aaid);
            return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_AUTHENTICATOR_DISCONNECTED, null));
        }
        // If this is a second factor authenticator and the keyIDs are empty, deny access
        if (authenticatorInfo.isSecondFactorAuthenticator() && args.keyIDs != null && args.keyIDs.length == 0) {
            // Only an explicitly empty keyIDs array is denied; null keyIDs passes this check and
            // means no filtering later.
            LOG.error("Empty keyIDs with a second factor request");
            return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED, null));
        }

        // This try only covers exceptions thrown while the chain is being built, such as those
        // thrown synchronously by getSelectedRegistration; failures raised later inside the chain
        // are not caught here.
        try {

            // observeOn moves the flatMap body to a new thread, so engine setup and the
            // authenticator call run off the thread that emitted the selection, which can be the
            // main thread after the dialog.
            return this.getSelectedRegistration(registrations, authenticatorInfo, androidContext, asm).observeOn(Clock.wrap(Schedulers.newThread())).flatMap(selectedKeyHandle -> {
                // Error out (END_REQUEST) if no match found
                if (selectedKeyHandle == null) {
                    LOG.error("No valid keyID found");
                    // The status depends on whether the caller named keys: keyIDs ["k1"] with no
                    // match gives KEY_DISAPPEARED_PERMANENTLY, while null keyIDs or an appID with
                    // no registration gives ACCESS_DENIED.
                    if (args.keyIDs != null && args.keyIDs.length > 0) {
                        return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY, null));
                    }

                    return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED, null));

                }

                // Get the authenticator params
                FidoAuthenticatorParams params = Utils.getAuthenticatorParams(authenticatorInfo.aaid);
                if (params == null) {
                    LOG.error("No authenticator params found - invalid AAID");
                    return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_AUTHENTICATOR_DISCONNECTED, null));
                }

                // Set up fido engine
                final FidoEngine fe;
                // Key IDs are stored as base64url strings; the engine receives the decoded bytes.
                byte[] keyId = Base64.decodeBase64UrlSafe(selectedKeyHandle.getKeyID());
                try {
                    fe = new FidoEngine(androidContext, params, args.finalChallenge, keyId, "Auth");
                } catch (GeneralSecurityException e) {
                    LOG.error("Failed to initialize FidoEngine", e);
                    // The check compares the exact class, so any other GeneralSecurityException,
                    // including a subclass of KeyPermanentlyInvalidatedException, falls through to
                    // ACCESS_DENIED.
                    if (e.getClass() == KeyPermanentlyInvalidatedException.class) {
                        return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY, null));
                    }

                    return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED, null));
                }
                // Title and description string is always required for in app authenticators
                if(null == titleAndDescription) {
                    // This check runs before the AAID switch, so it also applies to
                    // FidoSilentAuthenticator, which is never passed titleAndDescription.
                    LOG.error("Title and description not passed for registration request");
                    return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null));
                }

                // Each known AAID case assigns finalResponse; an unknown AAID returns ERROR before
                // it is used.
                Observable<String> finalResponse;
                // Test which authenticator to use
                switch (authenticatorInfo.aaid) {
                    case "0041#A004": {
                        finalResponse = FidoBiometricAuthenticator.authenticate(fe, selectedKeyHandle, asm, titleAndDescription, args.appID);
                        break;
                    }
                    case "0041#A006":
                        // Only the PIN path catches synchronous exceptions here; such an exception
                        // becomes an ERROR response.
                        try {
                            finalResponse = FidoPinAuthenticator.authenticate(fe, selectedKeyHandle, asm, titleAndDescription, args.appID);
                            break;
                        } catch (Exception e) {
                            LOG.error("Failed to authenticate", e);
                            return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null));
                        }
                    case "0041#A003": {
                        finalResponse = FidoSilentAuthenticator.authenticate(fe, selectedKeyHandle, asm, args.appID);
                        break;
                    }
                    default:
                        LOG.error("No valid authenticator found with that AAID");
                        return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null));
                }
                // A successful assertion string is wrapped with the "UAFV1TLV" format into JSON.
                // In onErrorReturn the cause test comes first, so a FidoASMException whose cause
                // is a GeneralSecurityException becomes ACCESS_DENIED instead of keeping its own
                // status.
                return finalResponse.map(assertion -> new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_OK, new FidoASMAuthenticateOut(assertion, "UAFV1TLV").toJson())).onErrorReturn(t -> {
                    // Translating authentication errors that indicate a problem with input user credentials to UAF_ASM_STATUS_ACCESS_DENIED
                    if (t.getCause() instanceof GeneralSecurityException) {
                        return new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED, null);
                    } else if (t instanceof FidoASMException) {
                        // Keeps the exception's status code but drops its responseData.
                        return new FidoASMResponse(((FidoASMException) t).statusCode, null);
                    }
                    LOG.error("Unexpected error from Authenticator.authenticate", t);
                    return new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null);
                });
            }).observeOn(Clock.wrap(AndroidMainThreadScheduler.getInstance()));
        } catch (Exception e) {
            // Any exception thrown while setting up the chain becomes a plain ERROR response.
            LOG.error("Failed to process authenticate request", e);
            return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null));
        }

    }

    /**
     * Emits the key handle to authenticate with, or emits null when nothing matches. The first
     * registration whose appID equals args.appID is used. A single handle is returned directly,
     * while several handles are filtered, decrypted to usernames and deduplicated, and may then
     * need a user choice.
     */
    private Observable<FidoASMPersistenceKeyHandle> getSelectedRegistration(FidoASMPersistenceAppRegistration[] registrations, FidoASMAuthenticatorInfo authenticatorInfo, Context authenticationContext, FidoASM asm) throws Exception {

        FidoASMPersistenceAppRegistration matchingRegistration = null;

        for (FidoASMPersistenceAppRegistration registration : registrations) {
            if (registration.getAppID().equals(this.args.appID)) {
                matchingRegistration = registration;
                break;
            }
        }

        // Emitting null instead of an error lets process turn "no registration" into an
        // ACCESS_DENIED response.
        if (matchingRegistration == null) {
            LOG.error("No registration found with matching appID");
            return Observable.just(null);
        }


        // If there is only one key handle, use it directly
        if (matchingRegistration.keyHandles.length == 1) {
            // A single handle is checked against keyIDs and returned as is. It skips
            // authenticateIfRequired.
            if (this.args.keyIDs != null && this.args.keyIDs.length > 0
                    && !Arrays.asList(this.args.keyIDs).contains(matchingRegistration.keyHandles[0].getKeyID())) {
                // With null or empty keyIDs the single handle is accepted with no filtering.
                return Observable.just(null);
            }
            return Observable.just(matchingRegistration.keyHandles[0]);
        }

        // Else, there is more than one keyhandle

        FidoASMPersistenceKeyHandle[] keyHandles;

        // If specified keyIDs is not null or empty, then filter matchingRegistration
        if (this.args.keyIDs != null && this.args.keyIDs.length > 0) {
            // The filter keeps the stored order and adds each stored handle at most once; for
            // stored [A,B,C] and keyIDs [C,A,C] the result is [A,C].
            List<FidoASMPersistenceKeyHandle> tempList = new ArrayList<>();
            for (FidoASMPersistenceKeyHandle keyHandle : matchingRegistration.keyHandles) {
                for (String proposedKeyHandle : this.args.keyIDs) {
                    if (keyHandle.getKeyID().equals(proposedKeyHandle)) {
                        tempList.add(keyHandle);
                        break;
                    }
                }
            }
            keyHandles = tempList.toArray(new FidoASMPersistenceKeyHandle[tempList.size()]);
            if (keyHandles.length == 0) {
                LOG.error("No stored key handle matches the requested keyIDs");
                return Observable.just(null);
            }
        } else {
            keyHandles = matchingRegistration.keyHandles;
        }

        // Each authenticator type decrypts the handles into key ID and username pairs; an AAID
        // other than the three handled here throws FatalError.
        KeyIDAndUsername[] decryptedUsernames;

        // Get decrypted usernames/fingerprints
        switch (authenticatorInfo.aaid) {
            case "0041#A004": {
                decryptedUsernames = FidoBiometricAuthenticator.getDecryptedKeyAndUsernames(keyHandles);
                break;
            }
            case "0041#A006":
                decryptedUsernames = FidoPinAuthenticator.getDecryptedKeyAndUsernames(keyHandles);
                break;
            case "0041#A003": {
                decryptedUsernames = FidoSilentAuthenticator.getDecryptedKeyAndUsernames(keyHandles);
                break;
            }
            default:
                throw new FatalError("Non-GGL aaid received");
        }

        // Reverse the order of the decrypted usernames
        List<KeyIDAndUsername> list = Arrays.asList(decryptedUsernames);
        // Arrays.asList is a view over decryptedUsernames, so the array itself is reversed. The
        // dedup below then keeps the later entry for a repeated username.
        Collections.reverse(list);

        // Remove any duplicates
        List<KeyIDAndUsername> noDupeList = new ArrayList<>();

        // Duplicates are judged by username alone. For [(k1,alice),(k2,bob),(k3,alice)], the
        // reversed list is [(k3,alice),(k2,bob),(k1,alice)] and the kept list is
        // [(k3,alice),(k2,bob)].
        for (KeyIDAndUsername oldKeyAndUsername : list) {
            boolean duplicate = false;
            for (KeyIDAndUsername newKeyAndUsername : noDupeList) {
                if (oldKeyAndUsername.getUsername().equals(newKeyAndUsername.getUsername())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                noDupeList.add(oldKeyAndUsername);
            }
        }

        // Convert noDupeList to array to pass to getChosenKeyID
        KeyIDAndUsername[] reversedDecryptedUsernames = noDupeList.toArray(new KeyIDAndUsername[noDupeList.size()]);

        // An effectively final copy so the lambda below can read the registration.
        final FidoASMPersistenceAppRegistration selectedRegistration = matchingRegistration;
        // authenticateIfRequired receives the registration's first stored handle, not the filtered
        // list. The value it emits is ignored, and each emission starts getChosenKeyID.
        return authenticateIfRequired(authenticationContext, matchingRegistration.keyHandles[0], asm, authenticatorInfo, args.appID)
                .flatMap(bool -> getChosenKeyID(reversedDecryptedUsernames, authenticationContext)
                        .map(chosenKeyIDAndUsername -> {
                            // The chosen key ID is looked up among all of the registration's
                            // handles; if none matches, null is emitted and process reports it as
                            // no valid key.
                            for (FidoASMPersistenceKeyHandle handle : selectedRegistration.getKeyHandles()) {
                                if (handle.getKeyID().equals(chosenKeyIDAndUsername.getKeyID())) {
                                    return handle;
                                }
                            }
                            return null;
                        }));
    }

    // Lets the user pick a username when more than one is available
    private Observable<KeyIDAndUsername> getChosenKeyID(KeyIDAndUsername[] decryptedKeyHandles, Context c) {

        // A single candidate is returned with no dialog; an empty array goes to the dialog path
        // with no items.
        if (decryptedKeyHandles.length == 1) {
            return Observable.just(decryptedKeyHandles[0]);
        }

        // The dialog is built only on subscription, and verifyMainThread requires that
        // subscription to happen on the main thread. A pick emits one value and completes, while
        // cancelling signals a USER_CANCELLED FidoASMException.
        return Observable.create(subscriber -> {
            Utils.verifyMainThread();
            List<String> decryptedKeyHandleUsernames = new ArrayList<>();
            for (KeyIDAndUsername decryptedKeyHandle : decryptedKeyHandles) {
                decryptedKeyHandleUsernames.add(decryptedKeyHandle.getUsername());
            }
            String[] realArray = decryptedKeyHandleUsernames.toArray(new String[decryptedKeyHandleUsernames.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(c)
                    .setItems(realArray, (dialog, which) -> {
                        // which indexes decryptedKeyHandles in the same order as realArray, so the
                        // tapped username maps back to its key ID.
                        KeyIDAndUsername finalKey = decryptedKeyHandles[which];
                        subscriber.onNext(finalKey);
                        subscriber.onCompleted();
                    })
                    .setOnCancelListener(dialog -> subscriber.onError(new FidoASMException("User cancelled username selection",
                            FidoASMStatusCode.UAF_ASM_STATUS_USER_CANCELLED, null)))
                    .setTitle("Select Username");
            AlertDialog alert = builder.create();
            alert.show();
        });

    }

}
