/*
 * Activity that receives FIDO UAF client intents and ASM request intents, runs them, and returns
 * the outcome as its activity result. onCreate sets up the authenticators and passes the launching
 * intent to handleIntent. handleIntent works on a new thread: it builds a FidoASM for the calling
 * package's facet ID, then dispatches on the UAFIntentType extra (discovery, policy check or UAF
 * operation through FidoUAFClient). When that extra is absent, it parses the "message" extra as an
 * ASM request instead. Results are sent through setResult followed by finish, on whichever thread
 * the subscriber callback runs.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mellarel.rx.Subscriber;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FidoActivity extends AppCompatActivity {

    private static final Logger LOG = LoggerFactory.getLogger(FidoActivity.class);

    /**
     * Fixed prompt text passed to both the UAF operation path and the ASM request path.
     */
    private static final TitleAndDescription DEFAULT_TITLE_AND_DESCRIPTION = new TitleAndDescription("Site", "Enter authentication");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fido_host);

        // Runs before handleIntent, so setup is finished before any request work starts.
        FidoAuthenticatorsHelpers.setupAuthenticators();

        // Only exceptions thrown on this thread are caught; errors inside the worker thread
        // started by handleIntent do not reach here.
        try {
            handleIntent(getIntent());
        } catch (Exception e) {
            LOG.error("handleIntent failed", e);
        }
    }

    public void handleIntent(Intent intent) {
        LOG.debug("handleIntent");

        // A separate thread is needed because FidoASMRequest parsing and construction verify that
        // they are on a worker thread.
        new Thread(() -> {
            // getCallingPackage is non-null only when the activity was started for a result, and
            // the facet ID is derived from it.
            final String applicationFacetID = FidoAuthenticatorsHelpers.getApplicationFacetId(FidoActivity.this, getCallingPackage());
            final FidoASM fidoASMCore = new FidoASM(applicationFacetID, FidoActivity.this, new JSONFileFidoASMPersistence());
            final String UAFIntentType = intent.getStringExtra("UAFIntentType");
            // A UAFIntentType extra marks a UAF client request and takes priority; "message" is
            // read as an ASM request only when that extra is absent.
            if (UAFIntentType != null) {
                try {
                    handleUAFIntentRequest(UAFIntentType, intent, new FidoUAFClient(fidoASMCore), getCallingPackage());
                    return;
                } catch (JSONException e) {
                    LOG.error("handleUAFIntentRequest JSONException", e);
                    sendReturnIntent("UAF_OPERATION_RESULT", FidoUAFErrorCode.PROTOCOL_ERROR, null);
                    return;
                }
            }
            final String requestJSON = intent.getStringExtra("message");
            // With no "message" extra, this path sets no result and does not call finish.
            if (requestJSON != null) {
                handleASMRequest(requestJSON, fidoASMCore, DEFAULT_TITLE_AND_DESCRIPTION);
            }
        }).start();
    }

    private void handleUAFIntentRequest(String uafIntentType, Intent intent, FidoUAFClient uafClient, String packageName) throws JSONException {
        switch (uafIntentType) {
            // Builds the DISCOVER_RESULT intent here directly, advertising UAF versions 1.0 and
            // 1.1 alongside the available authenticator metadata.
            case "DISCOVER": {
                final Subscriber<List<FidoAuthenticatorMetadata>> subscriber = new Subscriber<List<FidoAuthenticatorMetadata>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are returned without a UAFIntentType extra, carrying only the
                        // code extracted from the exception.
                        sendReturnIntent(null, FidoUAFException.extractErrorCode(e), null);
                    }

                    @Override
                    public void onNext(List<FidoAuthenticatorMetadata> metadatas) {
                        final Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
                        intent.putExtra("componentName", FidoActivity.this.getComponentName().flattenToString());
                        try {
                            JSONObject discoveryData = new JSONObject();
                            discoveryData.put("supportedUAFVersions", FidoVersion.toJsonArray(new FidoVersion[]{new FidoVersion(1, 0), new FidoVersion(1, 1)}));
                            discoveryData.put("clientVendor", "Gallagher");
                            discoveryData.put("clientVersion", new FidoVersion(1, 0).toJson());
                            discoveryData.put("availableAuthenticators", FidoAuthenticatorMetadata.toJsonArray(metadatas));
                            intent.putExtra("UAFIntentType", "DISCOVER_RESULT");
                            intent.putExtra("discoveryData", discoveryData.toString());
                            // errorCode is set only after every discovery field has been added; a
                            // JSON failure puts PROTOCOL_ERROR in its place.
                            intent.putExtra("errorCode", FidoUAFErrorCode.NO_ERROR.value);
                        } catch (JSONException e) {
                            LOG.error("handleUafIntentRequest Discover onNextError", e);
                            intent.putExtra("errorCode", FidoUAFErrorCode.PROTOCOL_ERROR.value);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                };
                uafClient.getAvailableAuthenticators()
                        .subscribe(subscriber);
                break;
            }
            case "CHECK_POLICY": {
                final Subscriber<List<FidoAuthenticatorMetadata>> subscriber = new Subscriber<List<FidoAuthenticatorMetadata>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        sendReturnIntent(null, FidoUAFException.extractErrorCode(e), null);
                    }

                    @Override
                    public void onNext(List<FidoAuthenticatorMetadata> metadatas) {
                        FidoUAFErrorCode returnError;
                        // Reads the launching intent's "message" extra; a missing
                        // uafProtocolMessage gives PROTOCOL_ERROR without calling CheckPolicy.
                        final JSONWrapper jobj = new JSONWrapper(intent.getStringExtra("message"));
                        String policy = jobj.get("uafProtocolMessage").asString();
                        if (policy == null) {
                            returnError = FidoUAFErrorCode.PROTOCOL_ERROR;
                        } else {
                            returnError = uafClient.CheckPolicy(policy, metadatas, FidoActivity.this, packageName);
                        }
                        sendReturnIntent("CHECK_POLICY_RESULT", returnError, null);
                    }
                };
                uafClient.getAvailableAuthenticators().subscribe(subscriber);
                break;
            }
            case "UAF_OPERATION": {
                // channelBinding is passed on as read, whether or not the extra is present.
                final String channelBinding = intent.getStringExtra("channelBinding");
                final String message = intent.getStringExtra("message");
                String uafMessage = null;
                if (message != null) {
                    // A malformed message throws JSONException here, which handleIntent answers
                    // with PROTOCOL_ERROR.
                    final JSONObject jobj = new JSONObject(message);
                    // The null fallback leaves uafMessage null when the field is missing, which
                    // leads to PROTOCOL_ERROR below.
                    uafMessage = jobj.optString("uafProtocolMessage", null);
                }
                if (uafMessage != null) {
                    // On success the response's own error code and message are returned; a stream
                    // error returns only an extracted error code with an empty message object.
                    uafClient.PerformOperation(uafMessage, channelBinding, FidoActivity.this, false, DEFAULT_TITLE_AND_DESCRIPTION, packageName).subscribe(new Subscriber<FidoUAFOperationResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            sendReturnIntent("UAF_OPERATION_RESULT",
                                    FidoUAFException.extractErrorCode(e),
                                    null);
                        }

                        @Override
                        public void onNext(FidoUAFOperationResponse opResponse) {
                            sendReturnIntent("UAF_OPERATION_RESULT",
                                    opResponse.errorCode,
                                    opResponse.message);
                        }
                    });
                } else {
                    sendReturnIntent("UAF_OPERATION_RESULT", FidoUAFErrorCode.PROTOCOL_ERROR, null);
                }
                break;
            }
            default:
                // Unknown intent types finish with no result set, so the caller receives
                // RESULT_CANCELED.
                finish();
        }
    }

    /**
     * Shared result builder. It always sets errorCode and a "message" extra holding a JSON object,
     * which is "{}" when responseMessage is null.
     */
    private void sendReturnIntent(String uafIntentType, FidoUAFErrorCode errorCode, String responseMessage) {
        final Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.putExtra("componentName", FidoActivity.this.getComponentName().flattenToString());
        intent.putExtra("errorCode", errorCode.value);
        if (uafIntentType != null) {
            intent.putExtra("UAFIntentType", uafIntentType);
        }
        JSONObject jobj = new JSONObject();
        try {
            if (responseMessage != null) {
                jobj.put("uafProtocolMessage", responseMessage);
            }
            intent.putExtra("message", jobj.toString());
        } catch (JSONException e) {
            LOG.error("sendReturnIntent", e);
        }
        // RESULT_OK is set even for errors, because the outcome travels in the errorCode extra.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Parses and runs one ASM request and returns the response JSON in the "message" extra. Every
     * outcome, including parse failures, is reported as an ASM response rather than a UAF error
     * code.
     */
    private void handleASMRequest(final String requestJSON, final FidoASM fidoASMCore, final TitleAndDescription titleAndDescription) {
        // One result intent is shared by all the callbacks below, and each of them sets "message"
        // and then finishes.
        final Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");

        try {
            FidoASMRequest fidoASMRequest = FidoASMRequest.parse(new JSONWrapper(requestJSON));
            fidoASMRequest.process(fidoASMCore, FidoActivity.this, titleAndDescription).subscribe(new Subscriber<FidoASMResponse>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(final Throwable e) {
                    LOG.error("handleASMRequest.onError", e);
                    try {
                        // A stream error loses its cause and is reported as a generic
                        // UAF_ASM_STATUS_ERROR.
                        intent.putExtra("message", new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null).toJson().toString());
                    } catch (JSONException e2) {
                        LOG.error("handleASMRequest JSONException serializing hardcoded value", e2);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onNext(final FidoASMResponse response) {
                    try {
                        intent.putExtra("message", response.toJson().toString());
                    } catch (JSONException e) {
                        // If the real response cannot be serialized, a generic error response is
                        // sent instead.
                        LOG.error("handleASMRequest.onNext JSONException", e);
                        try {
                            intent.putExtra("message", new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null).toJson().toString());
                        } catch (JSONException e2) {
                            LOG.error("handleASMRequest JSONException serializing hardcoded value", e2);
                        }
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } catch (FidoASMException e) {
            LOG.error("handleASMRequest JSONException", e);
            try {
                intent.putExtra("message", new FidoASMResponse(e.statusCode, e.responseData).toJson().toString());
            } catch (JSONException e2) {
                LOG.error("handleASMRequest JSONException serializing hardcoded value", e2);
            }
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            LOG.error("oh dear", e);
            try {
                intent.putExtra("message", new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null).toJson().toString());
            } catch (JSONException e2) {
                LOG.error("handleASMRequest JSONException serializing hardcoded value", e2);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
