/*
 * Parses a UAF authentication request, which must carry a non-empty challenge and may carry an
 * array of transactions, and then runs it against the ASM. process filters the available
 * authenticators through the inherited policy and lets the user pick one. It then builds a
 * base64url final challenge from the resolved app ID, the challenge and the facet ID, and sends an
 * ASM authenticate request listing the key IDs registered for that app. The ASM response becomes a
 * signed assertion, returned as a one-element JSON array. header.resolvedAppID must already be set
 * when process runs.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import com.mellarel.rx.Observable;
import com.mellarel.rx.exceptions.Exceptions;
import com.mellarel.rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the part of the FIDO UAF Auth that is launched by a UAF request
 */
class FidoUAFAuthenticationRequest extends FidoUAFRequestWithPolicy
{
    private static final Logger LOG = LoggerFactory.getLogger(FidoUAFAuthenticationRequest.class);

    final String challenge;
    /**
     * Null when the request has no transaction member; otherwise it holds one entry per array
     * element, in array order.
     */
    final FidoTransaction[] transaction;

    /**
     * Throws a PROTOCOL_ERROR FidoUAFException for a missing or empty challenge, for a transaction
     * member that is not an array, or for any JSONException while parsing the transactions.
     */
    FidoUAFAuthenticationRequest(JSONWrapper request) throws FidoUAFException
    {
        super(request);

        String chal = request.get("challenge").asString();
        if (chal == null || chal.isEmpty())
        {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "challenge is null or empty");
        }
        challenge = chal;

        try
        {
            JSONWrapper transactionNode = request.get("transaction");
            if (transactionNode.exists())
            {
                Collection<JSONWrapper> transactionElements = transactionNode.asCollection();
                if (transactionElements == null)
                {
                    throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "transaction was not an array");
                }

                transaction = new FidoTransaction[transactionElements.size()];
                int index = 0;
                for (JSONWrapper element : transactionElements)
                {
                    transaction[index] = new FidoTransaction(element);

                    ++index;
                }
            }
            else
            {
                transaction = null;
            }
        }
        catch (JSONException exc)
        {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, exc);
        }
    }

    /**
     * Most failures come back as a FidoUAFOperationResponse with an error code rather than a
     * stream error. No authenticator left after the policy gives NO_SUITABLE_AUTHENTICATOR, a null
     * choice gives USER_CANCELLED, and a null resolved app ID gives PROTOCOL_ERROR.
     */
    @Override
    public Observable<FidoUAFOperationResponse> process(final FidoASM asm, List<FidoAuthenticatorMetadata> availableAuthenticators, final Context context, final TitleAndDescription titleAndDescription, final String callerName)
    {
        List<FidoAuthenticatorMetadata> authenticators = evaluatePolicy(availableAuthenticators);
        if (authenticators.isEmpty())
        {
            LOG.error("No valid authenticators found during authentication");
            return Observable.just(new FidoUAFOperationResponse(FidoUAFErrorCode.NO_SUITABLE_AUTHENTICATOR, null));
        }

        // Everything after the user's choice runs on a new-thread scheduler wrapped by Clock. A
        // null choice is treated as cancellation.
        return getChosenAuthenticator(authenticators, context).observeOn(Clock.wrap(Schedulers.newThread())).flatMap(chosen ->
        {
            if (chosen == null)
            {
                return Observable.just(new FidoUAFOperationResponse(FidoUAFErrorCode.USER_CANCELLED, "User cancelled two factor selection"));
            }

            List<Observable<JSONObject>> reports = new ArrayList<>();

            final String appID = header.resolvedAppID;
            if (appID == null)
            {
                LOG.error("AppID is unexpectedly null during authentication");

                return Observable.just(new FidoUAFOperationResponse(FidoUAFErrorCode.PROTOCOL_ERROR, "AppID is unexpectedly null"));
            }

            FidoUAFFinalChallengeParams finalChallengeObject =
                    new FidoUAFFinalChallengeParams(appID, challenge, FidoAuthenticatorsHelpers.getApplicationFacetId(context, callerName), new FidoUAFChannelBinding());

            // The final challenge is the params JSON, encoded as UTF-8 and then base64url. The
            // same string goes into the ASM request and into the response.
            final String finalChallenge = Base64.encodeBase64UrlSafe(finalChallengeObject.toJson().toString().getBytes(FidoAssertionBuilder.UTF8));

            // get authenticator registrations
            FidoASMPersistenceAppRegistration registration = null;
            // Only the first registration whose appID equals the resolved app ID is used; if none
            // matches, the allowed key ID list is empty.
            for (FidoASMPersistenceAppRegistration r : asm.getRegistrations(context, chosen.aaid))
            {
                if (r.appID.equals(appID))
                {
                    registration = r;
                    break;
                }
            }

            // get registration key IDs
            String[] allowedkeyIDs;
            if (registration != null)
            {
                // The key handles are copied once to an array so their IDs can be read by index;
                // allowedkeyIDs has the same length.
                FidoASMPersistenceKeyHandle[] keyHandles = registration.getKeyHandles().toArray(new FidoASMPersistenceKeyHandle[0]);
                allowedkeyIDs = new String[registration.getKeyHandles().size()];
                for (int i = 0; i < allowedkeyIDs.length; ++i)
                {
                    allowedkeyIDs[i] = keyHandles[i].getKeyID();
                }
            }
            else
            {
                allowedkeyIDs = new String[0];
            }

            FidoASMAuthenticateIn asmRequest = new FidoASMAuthenticateIn(appID, allowedkeyIDs, finalChallenge, transaction);

            // Stays -1 if no filtered authenticator has the chosen AAID; otherwise the first match
            // supplies the index.
            short authIndex = -1;
            for (FidoAuthenticatorMetadata md : authenticators)
            {
                if (md.aaid.equals(chosen.aaid))
                {
                    // get the authenticator index from the asmAuthenticatorInfo for use in the authenticate request
                    authIndex = md.asmAuthenticatorInfo.authenticatorIndex;
                    break;
                }
            }

            final short authenticatorIndex = authIndex;

            FidoASMAuthenticateRequest request = new FidoASMAuthenticateRequest(FidoASM.VERSION, authenticatorIndex,
                    asmRequest, header.exts);

            // A non-OK ASM status becomes a FidoUAFException carrying the mapped code, rethrown
            // through Exceptions.propagate so that it travels as a stream error.
            reports.add(request.process(asm, context, titleAndDescription)
                    .map(response ->
                    {
                        try
                        {
                            if (response.statusCode != FidoASMStatusCode.UAF_ASM_STATUS_OK)
                            {
                                throw new FidoUAFException(FidoUAFErrorCode.fromAsmStatusCode(response.statusCode), "Failed to process ASM request");
                            }

                            JSONWrapper o = new JSONWrapper(response.responseData);

                            FidoUAFAuthenticatorSignAssertion assertion = new FidoUAFAuthenticatorSignAssertion(o);

                            return new FidoUAFAuthenticationResponse(header, new FidoUAFAuthenticatorSignAssertion[]{assertion}, finalChallenge).toJson();
                        }
                        catch (FidoUAFException e)
                        {
                            throw Exceptions.propagate(e);
                        }
                    }));

            // concat and reduce fold each assertion JSON into one array. Only one report is added
            // above, and more than one assertion raises FatalError.
            return Observable.concat(reports).reduce(new JSONArray(), (jsonArray, s) ->
            {
                jsonArray.put(s);

                return jsonArray;
            }).map(assertions ->
            {
                if (assertions.length() > 1)
                {
                    throw new FatalError("More than one assertion");
                }

                return new FidoUAFOperationResponse(FidoUAFErrorCode.NO_ERROR, assertions.toString(), null);
            }).lift(MapASMErrorToUAFErrors.getInstance());
        });
    }
}
