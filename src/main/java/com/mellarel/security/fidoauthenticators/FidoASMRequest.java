/*
 * Base type for ASM requests. parse reads requestType from the request JSON and builds the
 * matching subclass, whose constructor runs the shared base constructor that reads the common
 * fields. Subclasses implement process, which returns an Observable of the response.
 * authenticateIfRequired is a shared step that runs a PIN or biometric user check before an
 * operation when the authenticator info calls for one. Parsing and JSON construction check that
 * they run on a worker thread.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import com.mellarel.rx.Observable;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class FidoASMRequest {
    private static final Logger LOG = LoggerFactory.getLogger(FidoASMRequest.class);
    
    public abstract Observable<FidoASMResponse> process(FidoASM fidoASMCore, Context appContext, TitleAndDescription titleAndDescription);

    /**
     * Dispatches on the exact requestType string. A missing or unknown type throws
     * FidoASMException, and callers turn that into an error response.
     */
    public static FidoASMRequest parse(JSONWrapper requestJson) throws FidoASMException {
        Utils.verifyWorkerThread();
        
        final String requestType = requestJson.get("requestType").asString();
        if (requestType == null) {
            throw new FidoASMException("invalid requestType");
        }

        switch (requestType) {
            case "GetInfo":
                return new FidoASMGetInfoRequest(requestJson);
            case "Register":
                return new FidoASMRegisterRequest(requestJson);
            case "Authenticate":
                return new FidoASMAuthenticateRequest(requestJson);
            case "GetRegistrations":
                return new FidoASMGetRegistrationsRequest(requestJson);
            case "Deregister":
                return new FidoASMDeregisterRequest(requestJson);
            case "OpenSettings":
                return new FidoASMOpenSettingsRequest(requestJson);
            default:
                throw new FidoASMException("Unknown FIDO operation: " + requestType);
        }
    }

    final String requestType;
    final FidoVersion asmVersion;
    /**
     * A boxed Integer that is stored as returned by asInteger on the "authenticatorIndex" field.
     */
    final Integer authenticatorIndex;
    final FidoExtension[] exts;

    FidoASMRequest(String requestType, FidoVersion asmVersion, Integer authenticatorIndex, FidoExtension[] exts) {
        this.requestType = requestType;
        this.asmVersion = asmVersion;
        this.authenticatorIndex = authenticatorIndex;
        this.exts = exts;
    }

    /**
     * Reads the fields common to every request type. requestType is read again here because
     * subclasses are built from the same JSON that parse inspected.
     */
    FidoASMRequest(JSONWrapper requestJson) throws FidoASMException {
        Utils.verifyWorkerThread();
        
        final String requestType = requestJson.get("requestType").asString();
        if (requestType == null) {
            throw new FidoASMException("FidoASMRequest requires requestType field to be present");
        }
        this.requestType = requestType;
        authenticatorIndex = requestJson.get("authenticatorIndex").asInteger();

        try {
            asmVersion = new FidoVersion(requestJson.get("asmVersion"));
            exts = FidoExtension.parseArray(requestJson.get("exts"));
        } catch (JSONException e) {
            throw new FidoASMException(e.getMessage());
        }
        // Any extension marked fail_if_unknown rejects the whole request; other extensions are
        // kept in exts and not acted on here.
        if (exts != null) {
            for (FidoExtension ext : exts) {
                if (ext.fail_if_unknown) {
                    throw new FidoASMException("Unknown FIDO extension " + ext.id);
                }
            }
        }
    }

    /**
     * Returns an Observable that finishes after the user check, or emits null at once when no
     * check is needed.
     */
    static Observable<Void> authenticateIfRequired(Context context, final FidoASMPersistenceKeyHandle persistenceKeyHandle, final FidoASM asm, final FidoASMAuthenticatorInfo info, final String appID) {
        // Only second-factor authenticators with an enrolled user are checked; other AAIDs,
        // including the silent one, fall through to an immediate null.
        if (info.isSecondFactorAuthenticator() && info.isUserEnrolled) {
            switch (info.aaid) {
                case "0041#A006": // PIN authenticator
                    // The PIN check needs the stored key handle, so a null handle is thrown
                    // synchronously rather than emitted as an Observable error.
                    if (persistenceKeyHandle == null) {
                        throw new FatalError("Keyhandle must be nonnull for pin authentication!");
                    }
                    return FidoPinAuthenticator.authenticate(context, persistenceKeyHandle, asm, new TitleAndDescription(info.title, info.description), appID);
                case "0041#A004": // biometric authenticator
                    return FidoBiometricAuthenticator.authenticate(context, new TitleAndDescription(info.title, info.description));
                default:
                    break;
            }
        }
        return Observable.just(null);
    }
}
