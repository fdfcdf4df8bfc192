/*
 * Runs a FIDO UAF request through the NokNok App SDK and exposes the result as an Observable of a
 * single JSON object. processFidoRequest first starts a host activity. Then, on a new
 * HandlerThread, it creates and initialises the SDK and processes the request with that activity
 * as caller. A non-success status goes through translateResultType into an error built by the
 * supplied factory. Unsubscribing finishes the host activity, and emissions are delivered on the
 * Android main thread.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.mellarel.rx.Observable;
import com.mellarel.rx.functions.Action0;
import com.mellarel.rx.functions.Func2;
import com.mellarel.rx.subscriptions.Subscriptions;
import com.noknok.android.client.appsdk.AppSDKFactory;
import com.noknok.android.client.appsdk.FidoIn;
import com.noknok.android.client.appsdk.FidoOut;
import com.noknok.android.client.appsdk.IAppSDK;
import com.noknok.android.client.appsdk.ProtocolType;
import com.noknok.android.client.appsdk.ResultType;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NokNokFidoWrapper {
    private static final Logger LOG = LoggerFactory.getLogger(NokNokFidoWrapper.class);
    /**
     * Passed as FidoIn.uafIntent for every request.
     */
    private static final String UAF_OPERATION = "UAF_OPERATION";

    /**
     * errorFactory turns a message and a FidoResult into the Exception that is emitted.
     * errorHandler, when non-null, runs after every SDK process call whatever its status, before
     * success or failure reaches the subscriber.
     */
    static Observable<JSONObject> processFidoRequest(
            Context context,
            String fidoRequest,
            Func2<String, FidoResult, Exception> errorFactory,
            Action0 errorHandler) {

        return FidoHostActivity.start(context)
                .flatMap(callerActivity -> Observable.<JSONObject>unsafeCreate(subscriber -> {
                    // Registered before any work starts, so the host activity is finished whenever
                    // this subscription is unsubscribed.
                    subscriber.add(Subscriptions.create(() -> {
                        // ensure that the activity is closed
                        callerActivity.finish(0L);
                    }));

                    // A new thread for each call runs the SDK work. appSDK.process returns its
                    // result synchronously, so running it here keeps the subscribing thread free.
                    HandlerThread thread = new HandlerThread("NokNokThread");
                    thread.start();

                    Handler handler = new Handler(thread.getLooper());
                    handler.post(() -> {
                        // The SDK is created and initialised inside the posted task, on the same
                        // thread that processes the request. A null instance throws FatalError on
                        // the handler thread, and the subscriber receives neither a value nor an
                        // error.
                        IAppSDK appSDK = AppSDKFactory.createInstance(ProtocolType.UAF);
                        if (appSDK == null) {
                            throw new FatalError("Unable to initialise the NokNok SDK");
                        }
                        appSDK.init(context);

                        // Every channel-binding key is present, and each one maps to null.
                        HashMap channelBindings = new HashMap<>();
                        channelBindings.put("serverEndPoint", null);
                        channelBindings.put("tlsServerCertificate", null);
                        channelBindings.put("cid_pubkey", null);
                        channelBindings.put("tlsUnique", null);

                        FidoIn in = new FidoIn();
                        in.fidoRequest = fidoRequest;
                        in.uafIntent = UAF_OPERATION;
                        in.callerActivity = callerActivity;
                        in.channelBindings = channelBindings;
                        FidoOut out = appSDK.process(in);

                        // Logs both the status and the raw response string for every call.
                        LOG.info(String.format("FIDOResponse status=%s str=%s", out.fidoStatus, out.fidoResponse));

                        if (errorHandler != null) {
                            errorHandler.call();
                        }

                        // Any status other than SUCCESS is emitted as an error and no value is
                        // sent; for example, CANCELED reaches errorFactory as FidoResult.CANCELED.
                        if (out.fidoStatus != ResultType.SUCCESS) {
                            subscriber.onError(errorFactory.call(
                                    "FIDO failed with status: " + out.fidoStatus,
                                    translateResultType(out.fidoStatus)));
                            return;
                        }

                        try {
                            // Only the first array element is emitted, and an empty array yields
                            // an empty JSONObject. A non-array response or a non-object first
                            // element throws JSONException and becomes an error instead.
                            JSONArray fidoResp = new JSONArray(out.fidoResponse);
                            if (fidoResp.length() > 0) {
                                subscriber.onNext(fidoResp.getJSONObject(0));
                            } else {
                                subscriber.onNext(new JSONObject());
                            }

                            subscriber.onCompleted();
                        } catch (JSONException e) {
                            // Parse failures pass a null FidoResult to the factory, unlike status
                            // failures.
                            subscriber.onError(errorFactory.call(
                                    "Unable to parse FIDO response:" + e.getMessage(), null));
                        }
                    });

                    // the posted task still runs before the thread exits
                    thread.quitSafely();
                }))
                    // deliver emissions on the main thread
                    .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()));
    }

    /**
     * Maps each listed SDK ResultType to the FidoResult of the same name; any other constant falls
     * through to the unknown fallback value returned at the end.
     */
    private static FidoResult translateResultType(ResultType resultType) {
        switch (resultType) {
            case SUCCESS:
                return FidoResult.SUCCESS;
            case FAILURE:
                return FidoResult.FAILURE;
            case CANCELED:
                return FidoResult.CANCELED;
            case NO_MATCH:
                return FidoResult.NO_MATCH;
            case INCORRECT_ORIGIN:
                return FidoResult.INCORRECT_ORIGIN;
            case NOT_INSTALLED:
                return FidoResult.NOT_INSTALLED;
            case NOT_COMPATIBLE:
                return FidoResult.NOT_COMPATIBLE;
            case APP_NOT_FOUND:
                return FidoResult.APP_NOT_FOUND;
            case UPDATE:
                return FidoResult.UPDATE;
            case TRANSACTION_ERROR:
                return FidoResult.TRANSACTION_ERROR;
            case TSI_ERROR:
                return FidoResult.TSI_ERROR;
            case WAIT_USER_ACTION:
                return FidoResult.WAIT_USER_ACTION;
            case INSECURE_TRANSPORT:
                return FidoResult.INSECURE_TRANSPORT;
            case PROTOCOL_ERROR:
                return FidoResult.PROTOCOL_ERROR;
            case ALREADY_INITIALIZED:
                return FidoResult.ALREADY_INITIALIZED;
            case KEY_DISAPPEARED_PERMANENTLY:
                return FidoResult.KEY_DISAPPEARED_PERMANENTLY;
            case USER_LOCKOUT:
                return FidoResult.USER_LOCKOUT;
            case USER_NOT_ENROLLED:
                return FidoResult.USER_NOT_ENROLLED;
        }

        return FidoResult.GALLAGHER_UNKNOWN;
    }
}
