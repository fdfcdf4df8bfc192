package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import com.mellarel.rx.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the part of the FIDO UAF Auth that is launched by a UAF request
 */
class FidoUAFDeregistrationRequest extends FidoUAFRequest
{
    private static final Logger LOG = LoggerFactory.getLogger(FidoUAFDeregistrationRequest.class);
    final List<FidoUAFDeregisterAuthenticator> authenticators;

    FidoUAFDeregistrationRequest(JSONWrapper request) throws FidoUAFException
    {
        super(request);

        Collection<JSONWrapper> auths = request.get("authenticators").asCollection();
        if (auths == null || auths.isEmpty())
        {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "authenticators was missing, not an array, or an empty array");
        }

        authenticators = new ArrayList<FidoUAFDeregisterAuthenticator>(auths.size());
        for (JSONWrapper auth : auths)
        {
            authenticators.add(new FidoUAFDeregisterAuthenticator(auth));
        }
    }

    @Override
    public Observable<FidoUAFOperationResponse> process(FidoASM asm,
                                                        List<FidoAuthenticatorMetadata> availableAuthenticators, Context context, TitleAndDescription titleAndDescription, final String callerName)
    {
        List<Observable<String>> reports = new ArrayList<Observable<String>>();

        final String appID = header.resolvedAppID;
        if (appID == null)
        {
            LOG.error("AppID is unexpectedly null during deregistration");

            return Observable.just(new FidoUAFOperationResponse(FidoUAFErrorCode.PROTOCOL_ERROR, "AppID is unexpectedly null"));
        }

        boolean findAllAuthenticators = false;
        boolean findAllKeys = false;
        int index = 0;

        for (FidoUAFDeregisterAuthenticator a : authenticators)
        {
            if (a.aaid.isEmpty() && a.keyID.isEmpty())
            {
                //If both AAID and KeyID are empty then this is
                // the shortcut where we want to deregister the own key
                findAllAuthenticators = true;

                //If AAID and KeyID are empty and there is more than one authenticator passed
                // the request should be rejected.
                if (index != 0)
                {
                    FidoUAFOperationResponse response = new FidoUAFOperationResponse(FidoUAFErrorCode.PROTOCOL_ERROR, null);
                    return Observable.just(response);
                }

                //If AppID is an empty string
                if (Objects.equals(header.appID, ""))
                {
                    //Find all keys for this appID
                    findAllKeys = true;
                }
            }

            index++;

            //If there are more than one authenticator in the list
            // and also one of the keyhandles is empty, return an error
            if (index > 1 && findAllAuthenticators)
            {
                FidoUAFOperationResponse response = new FidoUAFOperationResponse(FidoUAFErrorCode.PROTOCOL_ERROR, null);
                return Observable.just(response);
            }

            //for each authenticator that is removing keys
            for (FidoAuthenticatorMetadata metadata : availableAuthenticators)
            {
                //An empty AAID matches every available authenticator
                if ((!a.aaid.isEmpty()) && (!metadata.aaid.equals(a.aaid)))
                {
                    continue;
                }

                FidoASMDeregisterRequest request;

                if (findAllKeys)
                {
                    request = new FidoASMDeregisterRequest(FidoASM.VERSION, metadata.asmAuthenticatorInfo.authenticatorIndex,
                            new FidoASMDeregisterIn("", a.keyID), header.exts);
                }
                else
                {
                    request = new FidoASMDeregisterRequest(FidoASM.VERSION, metadata.asmAuthenticatorInfo.authenticatorIndex,
                            new FidoASMDeregisterIn(appID, a.keyID), header.exts);
                }

                reports.add(request.process(asm, context, null).map(response -> (String) null));
            }
        }

        return Observable.concat(reports).lastOrDefault(null)
                .map(ignore -> new FidoUAFOperationResponse(FidoUAFErrorCode.NO_ERROR, null, null))
                .lift(MapASMErrorToUAFErrors.<FidoUAFOperationResponse>getInstance());
    }
}
