/*
 * Takes a raw UAF message, validates it, resolves its app ID against the calling facet and hands
 * it to the request's own process method together with the ASM's authenticators. CheckPolicy only
 * parses the first message and evaluates its policy, returning an error code. PerformOperation
 * picks the message whose header.upv is supported, checks header limits, resolves the app ID,
 * refreshes authenticator info through a getInfo call and then processes. resolveAppID stores its
 * result in header.resolvedAppID, which processing reads, so it must run first. HTTPS app IDs are
 * checked against a trusted facet list fetched on a separate thread.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import com.mellarel.rx.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement the UAF client.
 */
class FidoUAFClient
{
    private static final Logger LOG = LoggerFactory.getLogger(FidoUAFClient.class);

    final FidoASM asm;

    FidoUAFClient(FidoASM asm)
    {
        // assume asm is ready
        this.asm = asm;
    }

    /**
     * Used to check that there is at least one appropriate authenticator for the UAFMessage
     *
     * This is done by checking if the request will match any possible authenticators
     */
    FidoUAFErrorCode CheckPolicy(String rawRequest, List<FidoAuthenticatorMetadata> availableAuthenticators, Context context, final String callerName)
    {
        // Parse and app ID errors come back as the exception's error code. A request that does not
        // extend FidoUAFRequestWithPolicy passes with NO_ERROR, and the trusted facet check is
        // always performed here.
        try
        {
            JSONWrapper json = new JSONWrapper(rawRequest);
            // Only element 0 of the array is inspected, whereas PerformOperation chooses among the
            // elements by version.
            JSONWrapper request = json.get(0);

            if (!request.isObject())
            {
                LOG.error("request wrapper is not object");
                return FidoUAFErrorCode.PROTOCOL_ERROR;
            }

            FidoUAFRequest fidoRequest = FidoUAFRequest.parse(request);

            resolveAppID(fidoRequest, context, false, callerName);

            if (fidoRequest instanceof FidoUAFRequestWithPolicy)
            {
                FidoUAFRequestWithPolicy requestWithPolicy = (FidoUAFRequestWithPolicy) fidoRequest;

                List<FidoAuthenticatorMetadata> filteredAuthenticators = requestWithPolicy.evaluatePolicy(availableAuthenticators);
                if (filteredAuthenticators.isEmpty())
                {
                    LOG.error("No valid authenticator found during CheckPolicy");
                    return FidoUAFErrorCode.NO_SUITABLE_AUTHENTICATOR;
                }
            }

            return FidoUAFErrorCode.NO_ERROR;
        }
        catch (FidoUAFException e)
        {
            LOG.error("CheckPolicy encountered FidoUAFException", e);
            return e.getErrorCode();
        }
    }

    /**
     * Each FidoUAFException thrown during validation, an unsupported version included, becomes a
     * single response holding its code and message. Failures after subscription arrive through the
     * returned observable instead.
     */
    Observable<FidoUAFOperationResponse> PerformOperation(String rawRequest, final String channelBinding, final Context context, final boolean skipTrustedFacetCheck, TitleAndDescription titleAndDescription, final String callerName)
    {
        try
        {
            JSONWrapper json = new JSONWrapper(rawRequest);
            Collection<JSONWrapper> requests = json.asCollection();

            if (requests == null || requests.isEmpty())
            {
                LOG.error("Request not an array of JSON objects");
                return Observable.just(new FidoUAFOperationResponse(FidoUAFErrorCode.PROTOCOL_ERROR, "Request not an array of JSON objects"));
            }

            // Elements are compared by header.upv. A missing or malformed upv fails the whole
            // request with PROTOCOL_ERROR, and a null selector means no element has a supported
            // version.
            FidoVersionSelector<JSONWrapper> selector = FidoVersionSelector.select(requests, new FidoVersionSelector.SubSelector<JSONWrapper>()
            {
                @Override
                public FidoVersion select(JSONWrapper object) throws FidoUAFException
                {
                    try
                    {
                        return new FidoVersion(object.get("header").get("upv"));
                    }
                    catch (JSONException e)
                    {
                        // This can only happen if the object.header.upv is missing, or if it is malformed/not-an-object
                        LOG.error("Json object did not contain header.upv, or it was malformed");
                        throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "Json object did not contain header.upv, or it was malformed", e);
                    }
                }
            }, null);

            if (selector == null)
            {
                LOG.error("UAF request does not match any of our supported Fido versions");
                throw new FidoUAFException(FidoUAFErrorCode.UNSUPPORTED_VERSION, "UAF request does not match any of our supported Fido versions");
            }

            final FidoUAFRequest fidoRequest = FidoUAFRequest.parse(selector.selectedObject);

            FidoUAFHeader header = fidoRequest.header;

            String appID = header.appID;
            // Header limits: the app ID may be at most 512 characters, serverData, when present, 1
            // to 1536 characters, and each extension ID 1 to 32 characters; any breach is a
            // PROTOCOL_ERROR.
            if (appID != null && appID.length() > 512)
            {
                LOG.error("Passed App ID longer than 512 characters");
                throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "Passed App ID longer than 512 characters");
            }

            String serverData = header.serverData;
            if (serverData != null && (serverData.isEmpty() || serverData.length() > 1536))
            {
                LOG.error("Server data is present and empty or greater than 1536 characters");
                throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "Server data is present and empty or greater than 1536 characters");
            }

            if (header.exts != null)
            {
                for (FidoExtension ext : header.exts)
                {
                    // check extensions
                    if (ext.id.isEmpty() || ext.id.length() > 32)
                    {
                        LOG.error("Fido Extension has not been correctly passed");
                        throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "Fido Extension has not been correctly passed");
                    }
                }
            }

            // If AppID is empty, pass appID of the Facet
            resolveAppID(fidoRequest, context, skipTrustedFacetCheck, callerName);

            // Authenticators are fetched only after the request passes validation, and the request
            // is processed once for each list emitted.
            Observable<List<FidoAuthenticatorMetadata>> info = getAvailableAuthenticators();

            return info.flatMap(response -> fidoRequest.process(asm, response, context, titleAndDescription, callerName));
        }
        catch (FidoUAFException e)
        {
            LOG.error("PerformOperation encountered Exception", e);
            return Observable.just(new FidoUAFOperationResponse(e.getErrorCode(), e.getMessage()));
        }
    }

    private void resolveAppID(FidoUAFRequest request, Context context, boolean skipTrustedFacetCheck, final String callerName) throws FidoUAFException
    {
        String appID = request.header.appID;

        String finalAppID = FidoAuthenticatorsHelpers.getApplicationFacetId(context, callerName);

        if (appID == null || appID.isEmpty())
        {
            // AppID is null or empty, pass the contents of the finalAppId
            appID = finalAppID;
        }
        else
        {
            if (!appID.startsWith("https://ggl"))
            {
                //Check if its a valid HTTPS facet...
                if (appID.startsWith("https://"))
                {
                    finalAppID = loadAndVerifyTrustedFacet(appID, FidoAuthenticatorsHelpers.getApplicationFacetId(context, callerName), request.header.upv, skipTrustedFacetCheck);
                }
                else if (!appID.equals(finalAppID)) //if the passed non-ggl ID is not https then it must be the same as the application ID
                {
                    throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, String.format("Candidate App ID (%s) must match Application Facet ID (%s) if not HTTPS", appID, finalAppID));
                }
                else
                {
                    finalAppID = appID;
                }
            }
            else
            {
                finalAppID = appID;
            }
        }

        request.header.resolvedAppID = finalAppID;
    }

    /**
     * Sends a getInfo request to the ASM first, then reads the ASM's authenticator list and wraps
     * each entry as metadata; ASM errors pass through MapASMErrorToUAFErrors.
     */
    Observable<List<FidoAuthenticatorMetadata>> getAvailableAuthenticators()
    {
        // Call getInfo before reading the available authenticators from the ASM
        FidoASMGetInfoRequest request = new FidoASMGetInfoRequest(new FidoVersion(0, 0), null);
        return request.process(asm, null, null).map(response ->
        {
            List<FidoAuthenticatorMetadata> ret = new ArrayList<FidoAuthenticatorMetadata>();

            for(FidoASMAuthenticatorInfo info : asm.getAvailableAuthenticators())
            {
                ret.add(new FidoAuthenticatorMetadata(info));
            }

            return ret;
        }).lift(MapASMErrorToUAFErrors.<List<FidoAuthenticatorMetadata>>getInstance());
    }

    /**
     * Runs the network fetch on its own thread and blocks the caller in join until that thread
     * ends, with the two Ref holders carrying back the result or the failure. A null list gives
     * UNTRUSTED_FACET_ID; an IOException or an interrupted join gives PROTOCOL_ERROR.
     */
    private String loadAndVerifyTrustedFacet(final String candidateAppID, String finalAppID,
                                             final FidoVersion version, final boolean skipTrustedFacetCheck) throws FidoUAFException
    {
        final com.mellarel.security.fidoauthenticators.Ref<String> response = new com.mellarel.security.fidoauthenticators.Ref<String>(null);
        final com.mellarel.security.fidoauthenticators.Ref<FidoUAFException> exception = new com.mellarel.security.fidoauthenticators.Ref<FidoUAFException>(null);
        // Fetch on a separate thread and wait for it, as this is a blocking call on network IO
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String trustedFacets = Utils.getTrustedFacetList(candidateAppID);
                    if (trustedFacets == null)
                    {
                        exception.set(new FidoUAFException(FidoUAFErrorCode.UNTRUSTED_FACET_ID, "IOException fetching trusted facet list"));
                    }

                    response.set(trustedFacets);
                }
                catch (IOException ex)
                {
                    exception.set(new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "IOException fetching trusted facet list", ex));
                }
            }
        });

        t.start();

        try
        {
            t.join();
        }
        catch (InterruptedException e)
        {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "InterruptedException from thread", e);
        }

        if (exception.get() != null)
        {
            throw exception.get();
        }

        // Reached when the thread ends without setting either holder, for example after an
        // unchecked exception inside run.
        if (response.get() == null)
        {
            throw new IllegalStateException("Thread must set either response or exception!");
        }

        // Even when the check is skipped, the list has already been fetched above, so a fetch
        // failure still fails resolution.
        if (!skipTrustedFacetCheck)
        {
            JSONWrapper json = new JSONWrapper(response.get());
            FidoUAFTrustedFacetsList trustedFacets = new FidoUAFTrustedFacetsList(json);
            // Selects among the list's entries by their version, given the request's upv; the
            // caller's facet ID must then appear among that entry's ids.
            FidoVersionSelector<FidoUAFTrustedFacets> selector = FidoVersionSelector.select(Arrays.asList(trustedFacets.trustedFacets),
                    new FidoVersionSelector.SubSelector<FidoUAFTrustedFacets>()
                    {
                        @Override
                        public FidoVersion select(FidoUAFTrustedFacets object)
                        {
                            return object.version;
                        }
                    }, version);

            if (selector == null)
            {
                throw new FidoUAFException(FidoUAFErrorCode.UNTRUSTED_FACET_ID, "Trusted facet list did not have any entries for our version");
            }

            boolean foundFacetID = false;
            for (String facetID : selector.selectedObject.ids)
            {
                if (facetID.equals(finalAppID))
                {
                    foundFacetID = true;
                    break;
                }
            }

            if (!foundFacetID)
            {
                throw new FidoUAFException(FidoUAFErrorCode.UNTRUSTED_FACET_ID, "Trusted facet list did not have any entries for our facetID");
            }
            else
            {
                // On success the candidate app ID is returned, not the facet ID that matched.
                finalAppID = candidateAppID;
            }
        }
        else
        {
            finalAppID = candidateAppID;
        }
        return finalAppID;
    }
}
