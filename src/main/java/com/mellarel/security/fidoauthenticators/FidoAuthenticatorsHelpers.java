/*
 * Routes FIDO UAF requests, arriving either as Android intents or as a raw protocol message, to an
 * ASM and a UAF client, and turns their results into reply intents or operation responses. Both
 * request entry points first obtain the app's facet ID, which is computed once from the package
 * signing certificate and then cached for the whole process. handleIntent builds the ASM lazily on
 * a new thread and dispatches on the intent extras: a UAFIntentType extra selects DISCOVER,
 * CHECK_POLICY or UAF_OPERATION handling, otherwise a message extra is treated as an ASM request.
 * Most failures on these paths are reported back as error codes inside the reply intent rather
 * than as observable errors.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscriber;
import com.mellarel.rx.schedulers.Schedulers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FidoAuthenticatorsHelpers
{
    private static final Logger LOG = LoggerFactory.getLogger(FidoAuthenticatorsHelpers.class);

    /**
     * Used for prompts on the intent paths, which take no title or description from their caller.
     */
    private static final TitleAndDescription DEFAULT_TITLE_AND_DESCRIPTION =
            new TitleAndDescription("Site", "Enter authentication");

    /**
     * Process-wide cache of the facet ID; volatile so a value written inside the lock is seen in
     * full by threads reading it on the unlocked fast path.
     */
    private static volatile String applicationFacetId;

    /**
     * Throwing here blocks instantiation even through reflection, keeping the class purely static.
     */
    private FidoAuthenticatorsHelpers()
    {
        throw new IllegalStateException("Utility class");
    }
    /**
     * Retrieves the application facet ID for the given context. Ensure this is called from
     * an Activity or Service.
     * The FacetId is the Base64 of the SHA1 over the APK platform signature.
     */
    public static String getApplicationFacetId(final Context context, final String packageName)
    {
        /*
         * A fixed facet ID is used when the context or package name is null.
         * Multiple threads may call this method simultaneously, so double-checked locking is used.
         */
        if (applicationFacetId != null)
        {
            // Once set, the cached value is returned for every later call whatever context and
            // package name are passed, so the first successful call decides the facet ID for the
            // process.
            return applicationFacetId;
        }

        synchronized (FidoAuthenticatorsHelpers.class)
        {
            // Checked again under the lock because another thread may have filled the cache
            // between the first check and acquiring the lock.
            if (applicationFacetId == null)
            {
                if (packageName == null || context == null)
                {
                    applicationFacetId = "android:apk-key-hash:123908412098213490281390210391";
                }
                else
                {
                    try
                    {
                        // The result is the "android:apk-key-hash:" prefix plus unpadded,
                        // unwrapped Base64 of the digest; a 20-byte SHA-1 digest encodes to 28
                        // characters with one '=', which NO_PADDING drops to 27.
                        final MessageDigest d = MessageDigest.getInstance("SHA1");
                        d.update(getApplicationSignature(context, packageName).toByteArray());
                        applicationFacetId = "android:apk-key-hash:" + android.util.Base64.encodeToString(d
                                .digest(), android.util.Base64
                                .NO_PADDING | android.util.Base64.NO_WRAP);
                    }
                    catch (final NoSuchAlgorithmException | PackageManager.NameNotFoundException e)
                    {
                        // The cache is assigned only after the digest succeeds, so on failure it
                        // stays null and a later call tries again.
                        throw new RuntimeException("Unable to generate facetID.", e);
                    }
                }
            }
        }
        return applicationFacetId;
    }

    private static Signature getApplicationSignature(final Context context, final String packageName)
            throws PackageManager.NameNotFoundException
    {
        final PackageManager packageManager = context.getPackageManager();
        // GET_SIGNATURES makes the package manager fill the signatures array; only its first entry
        // is used, so further signing certificates do not affect the facet ID, and an unknown
        // package raises NameNotFoundException.
        final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        return packageInfo.signatures[0];
    }

    public static void setupAuthenticators()
    {
        // Ensure no variation of the same provider
        Security.removeProvider("BC");
        // Security.addProvider does not add a provider whose name is already installed and appends
        // new ones at the lowest preference, so removing any existing "BC" entry first makes this
        // BouncyCastleProvider instance the one registered under that name.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Processes a UAF protocol message without an intent; the facet ID comes from the context's
     * own package name, while packageName, the caller's persistence and title are only passed on
     * to the ASM and PerformOperation.
     */
    public static Observable<FidoUAFOperationResponse> handleFidoUAFJson(final String uafProtocolMessage,
                                                                         final Context context,
                                                                         final FidoASMPersistence persistence,
                                                                         final TitleAndDescription titleAndDescription,
                                                                         final String packageName)
    {
        final String facetId = getApplicationFacetId(context, context.getPackageName());
        final FidoASM asm = new FidoASM(facetId, context, persistence);
        final FidoUAFClient client = new FidoUAFClient(asm);
        return client.PerformOperation(uafProtocolMessage, null, context, true, titleAndDescription, packageName);
    }


    public static Observable<Intent> handleIntent(final Intent callIntent, final Context context, final String packageName)
    {
        LOG.debug("handleIntent");

        // defer postpones the facet ID lookup and ASM construction until subscription, and
        // subscribeOn moves that work off the caller's thread onto a new one.
        final Observable<FidoASM> asmObservable = Observable.defer(() ->
            {
                final String facetId = FidoAuthenticatorsHelpers.getApplicationFacetId(context, context.getPackageName());
                // Intent requests always use a JSON file persistence, unlike handleFidoUAFJson,
                // which takes its store from the caller.
                return Observable.just(new FidoASM(facetId, context, new JSONFileFidoASMPersistence()));
            })
            .subscribeOn(Clock.wrap(Schedulers.newThread()));

        return asmObservable.flatMap(asm ->
        {
            // UAFIntentType takes precedence: an intent carrying both it and a message extra is
            // handled as a UAF client request, which reads the message itself.
            final String uafIntentType = callIntent.getStringExtra("UAFIntentType");
            if(uafIntentType != null)
            {
                try
                {
                    return FidoAuthenticatorsHelpers.handleUAFIntentRequest(uafIntentType, callIntent, new FidoUAFClient(asm), context, packageName);
                }
                catch(final JSONException e)
                {
                    // A JSON failure here is answered with a bare Intent that has no action or
                    // extras.
                    LOG.error("Failed to handle UAFIntentRequest", e);
                    return Observable.just(new Intent());
                }
            }

            final String message = callIntent.getStringExtra("message");
            if(message != null)
            {
                // Without a UAFIntentType, the message extra is taken as an ASM request JSON.
                return FidoAuthenticatorsHelpers.handleASMRequest(message, asm, DEFAULT_TITLE_AND_DESCRIPTION, context);
            }

            // An intent with neither extra gets an empty Intent back.
            return Observable.just(new Intent());
        });
    }

    /**
     * Each recognised type answers through subscriber.onNext with a reply intent, and client
     * failures become error codes there instead of reaching onError; a type matching none of the
     * three cases emits nothing.
     */
    private static Observable<Intent> handleUAFIntentRequest(final String uafIntentType, final Intent callIntent, final FidoUAFClient client, final Context context, final String packageName)
            throws JSONException
    {
        return Observable.create(subscriber ->
        {
            switch(uafIntentType)
            {
                case "DISCOVER":
                {
                    client.getAvailableAuthenticators().subscribe(new Subscriber<List<FidoAuthenticatorMetadata>>()
                    {
                        // Completion carries no data; the reply is sent from onNext or onError.
                        @Override
                        public void onCompleted()
                        {
                        }

                        @Override
                        public void onError(final Throwable e)
                        {
                            // The client error is mapped to a UAF error code by
                            // FidoUAFException.extractErrorCode; no UAFIntentType extra is set
                            // because null is passed.
                            subscriber.onNext(getReturnIntent(null, FidoUAFException.extractErrorCode(e), null));
                        }

                        @Override
                        public void onNext(final List<FidoAuthenticatorMetadata> authenticatorMetadata)
                        {
                            // The discovery reply is built here rather than through
                            // getReturnIntent, so it carries discoveryData instead of a message
                            // extra.
                            final Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
                            try
                            {
                                final JSONObject discoverInfo = new JSONObject();
                                // Declares UAF versions 1.0 and 1.1 as supported and reports the
                                // client version as 1.0.
                                final FidoVersion[] uafVersions = new FidoVersion[2];
                                uafVersions[0] = new FidoVersion(1, 0);
                                uafVersions[1] = new FidoVersion(1, 1);
                                discoverInfo.put("supportedUAFVersions", FidoVersion.toJsonArray(uafVersions));
                                discoverInfo.put("clientVendor", "ExampleVendor");
                                discoverInfo.put("clientVersion", (new FidoVersion(1, 0)).toJson());
                                discoverInfo.put("availableAuthenticators", FidoAuthenticatorMetadata.toJsonArray(authenticatorMetadata));
                                // These extras are added only after every JSON put succeeds, so a
                                // JSONException leaves an intent carrying just the PROTOCOL_ERROR
                                // code set below.
                                intent.putExtra("UAFIntentType", "DISCOVER_RESULT");
                                intent.putExtra("discoveryData", discoverInfo.toString());
                                intent.putExtra("errorCode", FidoUAFErrorCode.NO_ERROR.value);
                            }
                            catch(final JSONException e)
                            {
                                LOG.error("handleUafIntentRequest Discover onNextError", e);
                                intent.putExtra("errorCode", FidoUAFErrorCode.PROTOCOL_ERROR.value);
                            }
                            subscriber.onNext(intent);
                        }
                    });
                }
                break;

                case "CHECK_POLICY":
                {
                    client.getAvailableAuthenticators().subscribe(new Subscriber<List<FidoAuthenticatorMetadata>>()
                    {
                        @Override
                        public void onCompleted()
                        {
                        }

                        @Override
                        public void onError(final Throwable e)
                        {
                            subscriber.onNext(getReturnIntent(null, FidoUAFException.extractErrorCode(e), null));
                        }

                        @Override
                        public void onNext(final List<FidoAuthenticatorMetadata> authenticatorMetadata)
                        {
                            // The policy check needs both the caller's message and the list of
                            // available authenticators, so the message is read only once that list
                            // arrives.
                            final JSONWrapper messageJson = new JSONWrapper(callIntent.getStringExtra("message"));
                            final String uafProtocolMessage = messageJson.get("uafProtocolMessage").asString();

                            // check if polices allow this UAF protocol
                            final FidoUAFErrorCode errorCode = uafProtocolMessage == null ?
                                    FidoUAFErrorCode.PROTOCOL_ERROR :
                                    client.CheckPolicy(uafProtocolMessage, authenticatorMetadata, context, packageName);

                            // The reply carries only the result code; its message extra is an
                            // empty JSON object.
                            subscriber.onNext(getReturnIntent("CHECK_POLICY_RESULT", errorCode, null));

                        }
                    });
                }
                break;

                case "UAF_OPERATION":
                {
                    // channelBinding is optional and is passed to PerformOperation as is, null
                    // included.
                    final String channelBinding = callIntent.getStringExtra("channelBinding");
                    final String messageStr = callIntent.getStringExtra("message");

                    String uafProtocolMessage = null;
                    if(messageStr != null)
                    {
                        JSONObject messageJson;
                        try
                        {
                            messageJson = new JSONObject(messageStr);
                        }
                        catch(final JSONException e)
                        {
                            // A message extra that is not valid JSON is the one case here reported
                            // through onError instead of a reply intent.
                            subscriber.onError(e);
                            return;
                        }

                        // optString with a null fallback returns null for a missing key, so the
                        // value is null when the key or the message extra itself is absent.
                        uafProtocolMessage = messageJson.optString("uafProtocolMessage", null);
                    }


                    // if no errors - then process otherwise send error JSON back
                    if(uafProtocolMessage != null)
                    {
                        // false is passed where handleFidoUAFJson passes true, and the fixed
                        // default title is used because intent callers supply none.
                        client.PerformOperation(uafProtocolMessage, channelBinding, context, false, DEFAULT_TITLE_AND_DESCRIPTION, packageName).subscribe(new Subscriber<FidoUAFOperationResponse>()
                        {
                            @Override
                            public void onCompleted()
                            {
                            }

                            @Override
                            public void onError(final Throwable e)
                            {
                                // Failures keep the UAF_OPERATION_RESULT type and differ only in
                                // error code, with an empty message object.
                                subscriber.onNext(getReturnIntent("UAF_OPERATION_RESULT", FidoUAFException.extractErrorCode(e), null));
                            }

                            // The operation's own error code is forwarded together with its
                            // response message.
                            @Override
                            public void onNext(final FidoUAFOperationResponse opResult)
                            {
                                // send end result of the UAF protocol operation
                                subscriber.onNext(getReturnIntent("UAF_OPERATION_RESULT", opResult.errorCode, opResult.message));
                            }
                        });
                    }
                    else
                    {
                        // Reached when the message extra is absent or has no uafProtocolMessage.
                        subscriber.onNext(getReturnIntent("UAF_OPERATION_RESULT", FidoUAFErrorCode.PROTOCOL_ERROR, null));
                    }
                }
                break;
            }
        });
    }

    /**
     * Builds the standard reply: errorCode is always set, UAFIntentType only when given, and
     * message is a JSON object, for example {"uafProtocolMessage":"abc"} for message "abc" or {}
     * when message is null.
     */
    private static Intent getReturnIntent(final String uafIntentType, final FidoUAFErrorCode errorCode, final String message)
    {
        final Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.putExtra("errorCode", errorCode.value);
        if(uafIntentType != null)
        {
            intent.putExtra("UAFIntentType", uafIntentType);
        }

        final JSONObject messageJson = new JSONObject();
        try
        {
            if(message != null)
            {
                messageJson.put("uafProtocolMessage", message);
            }
            intent.putExtra("message", messageJson.toString());
        }
        catch(final JSONException e)
        {
            // If serialization fails the intent is still returned, only without a message extra.
            LOG.error("sendReturnIntent", e);
        }

        return intent;
    }

    /**
     * Handles a raw ASM request: it is parsed and processed against the ASM, and each outcome,
     * success or failure, is written as ASM response JSON into the message extra of the reply
     * intent.
     */
    private static Observable<Intent> handleASMRequest(final String messageJsonStr, final FidoASM asm, final TitleAndDescription title, final Context context)
    {
        return Observable.create(subscriber ->
        {
            // One reply intent is shared by all the callbacks below; each sets its message extra
            // and emits it.
            final Intent returnIntent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
            try
            {
                // A parse failure raising FidoASMException keeps its status code and response data
                // in the reply; any other exception becomes a generic UAF_ASM_STATUS_ERROR.
                final FidoASMRequest asmRequest = FidoASMRequest.parse(new JSONWrapper(messageJsonStr));
                asmRequest.process(asm, context, title).subscribe(new Subscriber<FidoASMResponse>()
                {
                    @Override
                    public void onCompleted()
                    {
                    }

                    @Override
                    public void onError(final Throwable e)
                    {
                        LOG.error("handleASMRequest.onError", e);
                        try
                        {
                            // The cause is only logged; the reply carries a generic error status
                            // with no response data.
                            final FidoASMResponse asmResponse = new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null);
                            returnIntent.putExtra("message", asmResponse.toJson().toString());
                        }
                        catch(final JSONException e1)
                        {
                            LOG.error("handleASMRequest JSONException serializing hardcoded value", e1);
                        }
                        subscriber.onNext(returnIntent);
                    }

                    @Override
                    public void onNext(final FidoASMResponse asmResponse)
                    {
                        try
                        {
                            returnIntent.putExtra("message", asmResponse.toJson().toString());
                        }
                        catch(final JSONException e)
                        {
                            LOG.error("handleASMRequest.onNext JSONException", e);
                            try
                            {
                                // If the real response cannot be serialized, a generic error
                                // response replaces it so the caller still receives a message.
                                final FidoASMResponse rsp = new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null);
                                returnIntent.putExtra("message", rsp.toJson().toString());
                            }
                            catch(final JSONException e1)
                            {
                                LOG.error("handleASMRequest JSONException serializing hardcoded value", e1);
                            }
                        }

                        subscriber.onNext(returnIntent);
                    }
                });
            }
            catch(final FidoASMException e)
            {
                LOG.error("handleASMRequest JSONException", e);
                try
                {
                    final FidoASMResponse rsp = new FidoASMResponse(e.statusCode, e.responseData);
                    returnIntent.putExtra("message", rsp.toJson().toString());
                }
                catch(final JSONException e1)
                {
                    LOG.error("handleASMRequest JSONException serializing hardcoded value", e1);
                }
                subscriber.onNext(returnIntent);
            }
            catch(final Exception e)
            {
                // Any other exception is answered with an ASM error, so the caller is not left waiting.
                LOG.error("Unknown Exception", e);
                try
                {
                    final FidoASMResponse rsp = new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null);
                    returnIntent.putExtra("message", rsp.toJson().toString());
                }
                catch(final JSONException e1)
                {
                    LOG.error("handleASMRequest JSONException serializing hardcoded value", e1);
                }
                subscriber.onNext(returnIntent);
            }
        });
    }
}
