/*
 * Parses a FIDO UAF registration request and runs it against the local authenticators. The
 * constructor first lets the superclasses read the header and policy, then requires a non-empty
 * challenge and user name. process filters the authenticators through the policy and asks for one
 * to be chosen. On the main thread it then builds a base64url final challenge, sends an ASM
 * register request and wraps the returned assertion in a registration response. Failures before
 * the ASM call are emitted as FidoUAFOperationResponse values carrying an error code. Errors
 * raised inside the ASM chain travel as Rx errors until MapASMErrorToUAFErrors maps them.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import com.mellarel.rx.Observable;
import com.mellarel.rx.exceptions.Exceptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the data associated with a FIDO UAF Registration request.
 */
class FidoUAFRegistrationRequest extends FidoUAFRequestWithPolicy {

    private static final Logger LOG = LoggerFactory.getLogger(FidoUAFRegistrationRequest.class);
    final String challenge;
    final String userName;

    /**
     * Parses a FidoUAFRegistrationRequest from the given JSON.
     */
    FidoUAFRegistrationRequest(JSONWrapper json) throws FidoUAFException {
        super(json);

        // Challenge
        String challenge = json.get("challenge").asString();
        // Null and empty are both rejected as protocol errors. Both fields are checked before
        // either is assigned, so a bad request never produces a half-built object.
        if (challenge == null || challenge.isEmpty()) {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "challenge is null or empty");
        }

        // User name
        String userName = json.get("username").asString();
        // The JSON key is "username" in lower case, while the field is named userName.
        if (userName == null || userName.isEmpty()) {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "userName is empty");
        }

        this.challenge = challenge;
        this.userName = userName;
    }

    @Override
    public Observable<FidoUAFOperationResponse> process(final FidoASM asm,
                                                        List<FidoAuthenticatorMetadata> availableAuthenticators,
                                                        Context context, TitleAndDescription titleAndDesc,
                                                        String callerAppID) {

        // Only authenticators that pass the request's policy are offered. An empty result is
        // reported as a NO_SUITABLE_AUTHENTICATOR response value, not as an Rx error.
        final List<FidoAuthenticatorMetadata> authenticatorsForThisRequest = evaluatePolicy(availableAuthenticators);
        if (authenticatorsForThisRequest.isEmpty()) {
            return Observable.just(new FidoUAFOperationResponse(FidoUAFErrorCode.NO_SUITABLE_AUTHENTICATOR, null));
        }

        // observeOn moves everything after the choice onto the main thread scheduler, so the ASM
        // request is built and started there.
        return getChosenAuthenticator(authenticatorsForThisRequest, context)
                .observeOn(Clock.wrap(AndroidMainThreadScheduler.getInstance()))
                .flatMap((chosenAuthenticatorMetadata) -> {
                    // A null choice is mapped to a USER_CANCELLED response instead of continuing.
                    if (chosenAuthenticatorMetadata == null) {
                        return Observable.just(new FidoUAFOperationResponse(FidoUAFErrorCode.USER_CANCELLED, "User cancelled two factor selection"));
                    }

                    final List<Observable<JSONObject>> registrationAssertions = new ArrayList<>();

                    //Build up a list of Registration Asserts.
                    short chosenAuthenticatorIndex = -1;
                    // The ASM index is looked up in the full availableAuthenticators list by
                    // matching aaid, and the first match wins. If nothing matches, the index stays
                    // -1.
                    for (FidoAuthenticatorMetadata authenticatorMetadata : availableAuthenticators) {

                        if (authenticatorMetadata.aaid.equals(chosenAuthenticatorMetadata.aaid)) {
                            chosenAuthenticatorIndex = authenticatorMetadata.asmAuthenticatorInfo.authenticatorIndex;
                            break;
                        }
                    }

                    // The app ID must already have been resolved into the header; a null value
                    // ends the flow with a PROTOCOL_ERROR response.
                    final String uafAppID = header.resolvedAppID;
                    if (uafAppID == null) {
                        LOG.error("App ID is unexpectedly null");
                        return Observable.just(new FidoUAFOperationResponse(FidoUAFErrorCode.PROTOCOL_ERROR, "App ID is unexpectedly null"));
                    }

                    // Serialises the final challenge parameters (app ID, server challenge, caller
                    // facet ID and channel binding) to JSON, takes its UTF-8 bytes and
                    // base64url-encodes them. The same string goes to the ASM for signing and into
                    // the response.
                    final String finalChallenge = Base64.encodeBase64UrlSafe(
                            new FidoUAFFinalChallengeParams(
                                    uafAppID,
                                    challenge,
                                    FidoAuthenticatorsHelpers.getApplicationFacetId(context, callerAppID),
                                    new FidoUAFChannelBinding()
                            ).toJson().toString().getBytes(FidoAssertionBuilder.UTF8)
                    );

                    // Only the first attestation type of the chosen authenticator is used, so its
                    // attestationTypes array must not be empty.
                    final FidoASMRegisterIn inputs = new FidoASMRegisterIn(
                            uafAppID,
                            userName,
                            finalChallenge,
                            (short) chosenAuthenticatorMetadata.attestationTypes[0]
                    );

                    // A FidoUAFException thrown while parsing the ASM response data is rethrown
                    // through Exceptions.propagate, so it reaches subscribers as an Rx error.
                    registrationAssertions.add(new FidoASMRegisterRequest(FidoASM.VERSION,
                            chosenAuthenticatorIndex, inputs, header.exts)
                            .process(asm, context, titleAndDesc)
                            .map(response -> {
                                try {
                                    final JSONWrapper jsonResponse = new JSONWrapper(response.responseData);
                                    final FidoUAFRegistrationAssertion assertion = new FidoUAFRegistrationAssertion(jsonResponse);
                                    return new FidoUAFRegistrationResponse(header, new FidoUAFRegistrationAssertion[]{assertion}, finalChallenge).toJson();
                                } catch (FidoUAFException e) {
                                    throw Exceptions.propagate(e);
                                }
                            }));

                    // Only one ASM request is added above, so concat plus reduce yields an array
                    // with at most one assertion. An array with more than one is treated as a
                    // fatal error.
                    return Observable.concat(registrationAssertions)
                            .reduce(new JSONArray(), (result, jsonObject) -> {
                                result.put(jsonObject);
                                return result;
                            })
                            .map((jsonArray) -> {
                                if (jsonArray.length() > 1) {
                                    throw new FatalError("How can there be more than one assertion?");
                                }
                                // A successful response carries the JSON array text with NO_ERROR.
                                return new FidoUAFOperationResponse(FidoUAFErrorCode.NO_ERROR, jsonArray.toString(), null);
                            })
                            .lift(MapASMErrorToUAFErrors.getInstance());
                });
    }

}
