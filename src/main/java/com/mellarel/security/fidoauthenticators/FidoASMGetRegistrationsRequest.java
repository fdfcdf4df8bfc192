/*
 * Answers a GetRegistrations request by looking up the authenticator at the request's index and
 * reading the registrations stored for its AAID. It converts them to FidoASMAppRegistration values
 * and returns them as JSON in an OK response. A failed lookup is returned as a status response
 * rather than as an error.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import com.mellarel.rx.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FidoASMGetRegistrationsRequest extends FidoASMRequest {
    private static final Logger LOG = LoggerFactory.getLogger(FidoASMGetRegistrationsRequest.class);

    FidoASMGetRegistrationsRequest(JSONWrapper json) throws FidoASMException {
        super(json);
    }

    FidoASMGetRegistrationsRequest(FidoVersion fidoVersion, int authenticatorIndex, FidoExtension[] extensions) {
        super("GetRegistrations", fidoVersion, authenticatorIndex, extensions);
    }

    @Override
    public Observable<FidoASMResponse> process(FidoASM asm, Context androidContext, TitleAndDescription titleAndDescription) {
        if (androidContext == null) {
            // A null context is thrown synchronously as IllegalArgumentException, before any
            // lookup runs.
            throw new IllegalArgumentException("context must not be null for GetRegistrationsRequest");
        }

        FidoASMAuthenticatorInfo authenticatorInfo;
        try {
            authenticatorInfo = asm.lookupAuthenticatorInfo(this.authenticatorIndex);
        } catch (FidoASMException e) {
            LOG.error("Failed to look up authenticator info", e);
            // The lookup failure is reported with the exception's own status code and data.
            return Observable.just(new FidoASMResponse(e.statusCode, e.responseData));
        }
        FidoASMPersistenceAppRegistration[] registrations = asm.getRegistrations(androidContext, authenticatorInfo.aaid);
        // The persisted form is converted to the response form before serialising.
        FidoASMAppRegistration[] appRegs = FidoASMAppRegistration.fromPersistedRegistrations(registrations);
        return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_OK, new FidoASMGetRegistrationsOut(appRegs).toJson()));
    }
}
