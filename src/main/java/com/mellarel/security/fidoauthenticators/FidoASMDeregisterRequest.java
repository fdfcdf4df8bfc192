/*
 * Serves a FIDO UAF deregister request. Inside Observable.defer, so nothing runs until
 * subscription, it collects the key IDs to remove from the stored registrations and builds a
 * FidoEngine for each. It then runs the deregister call for that key's AAID. After each deregister
 * emits, the stored key handle is removed, and all per-key results are zipped into one OK
 * response. The work is subscribed on a new thread and delivered on the Android main-thread
 * scheduler.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import com.mellarel.rx.Observable;
import com.mellarel.rx.schedulers.Schedulers;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FidoASMDeregisterRequest extends FidoASMRequest {
    private static final Logger LOG = LoggerFactory.getLogger(FidoASMDeregisterRequest.class);

    /**
     * An empty appID selects every registration of the authenticator; an empty keyID selects every
     * handle of the selected registrations.
     */
    final FidoASMDeregisterIn args;

    /**
     * The superclass parses the common fields and the "args" object becomes FidoASMDeregisterIn.
     */
    FidoASMDeregisterRequest(JSONWrapper json) throws FidoASMException {
        super(json);
        this.args = new FidoASMDeregisterIn(json.get("args"));
    }


    /**
     * Builds the request in code with the request type fixed to "Deregister".
     */
    FidoASMDeregisterRequest(FidoVersion fidoVersion, int authenticatorIndex, FidoASMDeregisterIn args, FidoExtension[] extensions) {
        super("Deregister", fidoVersion, authenticatorIndex, extensions);
        this.args = args;
    }

    @Override
    public Observable<FidoASMResponse> process(final FidoASM asm, final Context androidContext, final TitleAndDescription titleAndDescription) {
        return Observable.defer(() -> {

            // Because this runs inside defer, the context is checked at subscription time, not
            // when process is called.
            if (androidContext == null) {
                throw new FatalError("context is required for FidoASMDeregisterRequest");
            }

            final FidoASMAuthenticatorInfo authenticatorInfo;
            try {
                authenticatorInfo = asm.lookupAuthenticatorInfo(this.authenticatorIndex);
            } catch (FidoASMException e) {
                LOG.error("Failed to look up authenticator info", e);
                // A failed lookup becomes a response carrying the exception's status code and
                // data.
                return Observable.just(new FidoASMResponse(e.statusCode, e.responseData));
            }

            // Get all matching keyhandles from registrations whose appID matches (or all, if args.appID is empty).
            // If args.keyID is specified, only that keyID is deregistered.
            // Else, all key handles of the matching registrations are deregistered
            List<byte[]> decodedKeyIDs = new ArrayList<>();

            for (FidoASMPersistenceAppRegistration registration : asm.getRegistrations(androidContext, authenticatorInfo.aaid)) {
                // When keyID is given, it is added once for each matching registration, so two
                // matching registrations give the same key ID twice in decodedKeyIDs.
                if (registration.appID.equals(this.args.appID) || args.appID.isEmpty()) {
                    if (this.args.keyID.isEmpty()) {
                        // if args.keyID was empty, just deregister keyhandles with matching appIDs
                        for (FidoASMPersistenceKeyHandle handle : registration.keyHandles) {
                            decodedKeyIDs.add(Base64.decodeBase64UrlSafe(handle.keyID));
                        }
                    } else {
                        // If args.keyID was specified, only deregister key with it specified
                        decodedKeyIDs.add(Base64.decodeBase64UrlSafe(this.args.keyID));
                    }
                }
            }

            // Get authenticator params
            FidoAuthenticatorParams params = Utils.getAuthenticatorParams(authenticatorInfo.aaid);
            // Without params no engine can be built, so this is reported as
            // AUTHENTICATOR_DISCONNECTED.
            if (params == null) {
                LOG.error("No authenticator params found - invalid AAID");
                return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_AUTHENTICATOR_DISCONNECTED, null));
            }

            // Run deregistration on each key ID and remove the stored registration afterwards

            List<Observable<Void>> removedHandles = new ArrayList<>();
            for (byte[] keyID : decodedKeyIDs) {
                final FidoEngine fe;
                try {
                    // Each key gets its own engine with an empty challenge, since deregistration
                    // signs nothing.
                    fe = new FidoEngine(androidContext, params, "", keyID, "Dereg");
                } catch (GeneralSecurityException e) {
                    LOG.error("Failed to initialize FidoEngine", e);
                    // A failure for any key ends the whole request with this status; deregister
                    // observables already collected for earlier keys are never subscribed.
                    if (e.getClass() == KeyPermanentlyInvalidatedException.class) {
                        return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY, null));
                    }

                    return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null));
                }
                Observable<Void> deregisterObservable;
                // From this point on, we assume that the observable has succeeded. If the observable has failed, then this
                // will be reflected on the observable.

                switch (authenticatorInfo.aaid) {
                    case "0041#A004": {
                        deregisterObservable = FidoBiometricAuthenticator.deregister(fe);
                        break;
                    }
                    case "0041#A006": {
                        deregisterObservable = FidoPinAuthenticator.deregister(fe);
                        break;
                    }
                    case "0041#A003": {
                        deregisterObservable = FidoSilentAuthenticator.deregister(fe);
                        break;
                    }
                    default:
                        LOG.error("No valid authenticator found with that AAID");
                        return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null));
                }
                // The stored handle is removed only after the deregister observable emits, on a
                // new thread. The removal passes args.appID, which is the empty string when all
                // registrations were selected.
                removedHandles.add(
                        deregisterObservable
                                .observeOn(Clock.wrap(Schedulers.newThread()))
                                .map(deregistered -> {
                                    asm.removeRegistration(androidContext, authenticatorInfo.aaid, this.args.appID, Base64.encodeBase64UrlSafe(keyID));
                                    return null;
                                })
                );
            }
            if (removedHandles.isEmpty()) {
                // With no key IDs selected, OK is returned without deregistering anything.
                return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_OK, null));
            }
            // The OK response is emitted once every per-key observable has emitted; an error from
            // any of them reaches the subscriber as an error, not as a status response.
            return Observable.zip(removedHandles, results -> new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_OK, null));
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidMainThreadScheduler.getInstance());
    }
}
