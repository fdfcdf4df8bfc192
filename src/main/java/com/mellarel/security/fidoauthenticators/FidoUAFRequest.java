/*
 * Base class for parsed FIDO UAF requests, and the entry point that picks the concrete request
 * type. The constructor requires the root JSON to be an object, keeps it as originalJson and
 * parses the header from it. parse reads header.op and builds the matching subclass, which then
 * handles processing through its own process implementation.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import com.mellarel.rx.Observable;

import java.util.List;

import org.json.JSONObject;

/**
 * Contains the data associated with a FIDO UAF request.
 */
abstract class FidoUAFRequest {

    final FidoUAFHeader header;
    final JSONObject originalJson;

    public FidoUAFRequest(JSONWrapper json) throws FidoUAFException {
        final JSONObject jsonObject = json.asJsonObject();
        // A root that is not a JSON object is rejected before the header is read.
        if (jsonObject == null) {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "FIDORequest root should be a JSON Object, was not");
        }
        this.originalJson = jsonObject;
        this.header = new FidoUAFHeader(json.get("header"));
    }

    /**
     * The op value is matched exactly and case-sensitively: "Reg", "Auth" or "Dereg". A missing op
     * and any other value both throw PROTOCOL_ERROR, and the message for an unknown op includes
     * the value that was received.
     */
    public static FidoUAFRequest parse(final JSONWrapper jsonWrapper) throws FidoUAFException {
        final String opString = jsonWrapper.get("header").get("op").asString();
        if (opString == null) {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "header.op missing");
        }
        switch (opString) {
            case "Reg":
                return new FidoUAFRegistrationRequest(jsonWrapper);
            case "Auth":
                return new FidoUAFAuthenticationRequest(jsonWrapper);
            case "Dereg":
                return new FidoUAFDeregistrationRequest(jsonWrapper);
            default:
                throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "Unknown header.op: " + opString);
        }
    }

    public abstract Observable<FidoUAFOperationResponse> process(final FidoASM asm, List<FidoAuthenticatorMetadata> availableAuthenticators, Context context, TitleAndDescription titleAndDesc, String callerAppID);
}
