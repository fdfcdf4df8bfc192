/*
 * Handles an ASM "Register" request: it reads the first stored key handle for the chosen
 * authenticator, runs a user check when authenticateIfRequired calls for one, then has the
 * authenticator matched by AAID create a key and return a registration assertion. The chain
 * changes threads as it goes. The registration lookup runs on a new thread, authenticateIfRequired
 * starts on the Android main thread, key creation and result handling go back to new threads, and
 * the final response is delivered on the main thread. Most failures become FidoASMResponse status
 * codes rather than stream errors.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import com.mellarel.rx.Observable;
import com.mellarel.rx.schedulers.Schedulers;

import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FidoASMRegisterRequest extends FidoASMRequest {
    private static final Logger LOG = LoggerFactory.getLogger(FidoASMRegisterRequest.class);
    
    /**
     * Decoded "args" object, which supplies the appID, username and finalChallenge used while
     * processing.
     */
    final FidoASMRegisterIn args;

    /**
     * The base constructor checks requestType, index, version and extensions before the args
     * object is decoded.
     */
    FidoASMRegisterRequest(JSONWrapper requestJson) throws FidoASMException {
        super(requestJson);
        args = new FidoASMRegisterIn(requestJson.get("args"));
    }

    /**
     * Builds a Register request directly with requestType fixed to "Register", so no JSON
     * validation happens.
     */
    FidoASMRegisterRequest(FidoVersion asmVersion, int authenticatorIndex, FidoASMRegisterIn args, FidoExtension[] exts) {
        super("Register", asmVersion, authenticatorIndex, exts);
        this.args = args;
    }

    @Override
    public Observable<FidoASMResponse> process(FidoASM asm, Context appContext, TitleAndDescription titleAndDescription) {
        // A missing context is thrown as a programming error rather than reported as an ASM
        // status.
        if (appContext == null) {
            throw new FatalError("context is required for FidoASMRegisterRequest");
        }
        
        final FidoASMAuthenticatorInfo info;
        try {
            // An unknown authenticatorIndex is answered at once with the status and data carried
            // by the exception, before any thread switch.
            info = asm.lookupAuthenticatorInfo(authenticatorIndex);
        } catch (FidoASMException asmException) {
            return Observable.just(new FidoASMResponse(asmException.statusCode, asmException.responseData));
        }

        // defer delays the persistence read until subscription, so it runs on the new thread
        // chosen by subscribeOn and not on the caller's thread.
        return Observable.defer(() -> {
            final FidoASMPersistenceAppRegistration[] registrations = asm.getRegistrations(appContext, info.aaid);
            // Only the first registration's first key handle is used. With no registrations, or an
            // empty handle list, null is passed on, and authenticateIfRequired rejects that only
            // for the PIN authenticator.
            return Observable.just((registrations.length > 0 && !registrations[0].getKeyHandles().isEmpty()) ? registrations[0].keyHandles[0] : null);
        })
        .subscribeOn(Clock.wrap(Schedulers.newThread()))
        .observeOn(Clock.wrap(AndroidMainThreadScheduler.getInstance()))
        .flatMap(loadedKeyHandle -> {
            try {
                // A second-factor authenticator with an enrolled user must pass its PIN or
                // biometric check first; any error from that check reaches onErrorReturn and
                // becomes ACCESS_DENIED.
                return authenticateIfRequired(appContext, loadedKeyHandle, asm, info, args.appID)
                        .observeOn(Clock.wrap(Schedulers.newThread()))
                        .flatMap(result -> {
                            // The key ID is computed before the engine is built because the engine
                            // needs it; its Base64url form is stored with the registration on
                            // success.
                            final byte[] keyID = FidoEngine.generateKeyID(args.appID, args.username, info.aaid);
                            final FidoAuthenticatorParams params = Utils.getAuthenticatorParams(info.aaid);
                            // A null result means the AAID has no known parameters, which is
                            // reported as AUTHENTICATOR_DISCONNECTED rather than a generic error.
                            if (params == null) {
                                LOG.error("No authenticator params found - invalid AAID");
                                return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_AUTHENTICATOR_DISCONNECTED, null));
                            }
                            final FidoEngine engine;
                            try {
                                engine = new FidoEngine(appContext, params, args.finalChallenge, keyID, "Reg");
                            } catch (GeneralSecurityException e) {
                                LOG.error("Failed to initialize fidoengine", e);
                                // The class is compared exactly, so only
                                // KeyPermanentlyInvalidatedException itself maps to
                                // KEY_DISAPPEARED_PERMANENTLY; subclasses and other security
                                // errors give ERROR.
                                if (e.getClass() == KeyPermanentlyInvalidatedException.class) {
                                    return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY, null));
                                } else {
                                    return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null));
                                }
                            }

                            // The silent authenticator takes no title, but a null value is still
                            // rejected here for every AAID, before the switch.
                            if (titleAndDescription == null) {
                                LOG.error("Title and description not passed for registration request");
                                return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null));
                            }

                            final Observable<FidoRegistrationAndMetadata> authenticatorResult;

                            // The stored count is read and handed to the authenticator; the count
                            // it returns is written back once a result arrives.
                            final String registrationCount = asm.getRegistrationCount(appContext, info.aaid);

                            switch (info.aaid) {
                                case "0041#A006": // PIN authenticator
                                    authenticatorResult = FidoPinAuthenticator.register(engine, titleAndDescription, args.username, registrationCount);
                                    break;
                                case "0041#A003": // silent authenticator
                                    authenticatorResult = FidoSilentAuthenticator.register(engine, args.username, registrationCount);
                                    break;
                                case "0041#A004": // biometric authenticator
                                    authenticatorResult = FidoBiometricAuthenticator.register(engine, titleAndDescription, args.username, registrationCount);
                                    break;
                                default:
                                    LOG.error("No valid authenticator found with that AAID");
                                    return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null));
                            }

                            // Result handling moves to a new thread, so the persistence writes
                            // below run off the thread that delivered the result.
                            return authenticatorResult.observeOn(Clock.wrap(Schedulers.newThread())).map(fidoEngineResult -> {
                                // A null result stores neither a count nor a registration.
                                if (fidoEngineResult == null) {
                                    return new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null);
                                }

                                final String assertion = fidoEngineResult.assertion;
                                // The new count is saved before the assertion is checked, so it
                                // stays stored even if the tag check below throws.
                                asm.setRegistrationCount(appContext, info.aaid, fidoEngineResult.registrationCount);
                                byte[] assertionBytes = Base64.decodeBase64UrlSafe(assertion);
                                final TLVWrapper wrapper = new TLVWrapper(assertionBytes);
                                // Two nested TLV tags are looked up. If the inner value is
                                // missing, the throw is caught by onErrorReturn and reported as
                                // ACCESS_DENIED.
                                final TLVWrapper credAssertion = wrapper.get((short) 15875);
                                final TLVWrapper t = credAssertion.get((short) 11785);
                                if (t.getValue() == null) {
                                    throw new RuntimeException("Fido Authenticator returned success without a valid TAG_KEYID in the assertion!");
                                }
                                final String keyIDString = Base64.encodeBase64UrlSafe(keyID);
                                // The registration is recorded only after the assertion passes the
                                // tag check. It is keyed by the Base64url key ID and holds the
                                // handle the authenticator returned.
                                asm.addRegistration(appContext, info.aaid, args.appID, keyIDString, fidoEngineResult.keyHandle);
                                // The assertion string is returned unchanged, with "UAFV1TLV" as
                                // its scheme name.
                                return new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_OK, new FidoASMRegisterOut(assertion, "UAFV1TLV").toJson());
                            });
                        })
                        .observeOn(Clock.wrap(AndroidMainThreadScheduler.getInstance()))
                        .onErrorReturn(throwable -> {
                            LOG.error("Failed to process registration request", throwable);
                            // Every error raised after authenticateIfRequired is called, including
                            // the tag-check throw above, is reported as ACCESS_DENIED.
                            return new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED, null);
                        });
            } catch (Exception e) {
                LOG.error("Failed to process registration request", e);
                return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED, null));
            }
        });
    }
}
