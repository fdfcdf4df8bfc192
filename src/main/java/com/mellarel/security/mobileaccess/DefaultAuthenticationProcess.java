/*
 * Runs one authentication exchange with a reader as a state machine built in the constructor. On
 * ConnectionReceived it looks up a credential for the reader's facility, sends the reader command
 * and the application facet id, and waits for the reader's first packet. A FIDO challenge in that
 * packet becomes a request to the FIDO service. That request may first wait for a device-unlock
 * signal, and runs alongside a ping when the connection was automatic. The service's JSON reply is
 * sent back and the reader's final TLV is mapped to a Result. Every path ends in Disconnected,
 * whose handler releases the serial subscriptions, closes the connection and reports to the
 * subscriber stored by authenticate().
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscriber;
import com.mellarel.rx.schedulers.Schedulers;
import com.mellarel.rx.subscriptions.SerialSubscription;
import com.mellarel.rx.subscriptions.Subscriptions;
import com.mellarel.security.libtlv.Tlv;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the main FIDO authentication flow with a reader.
 */
class DefaultAuthenticationProcess implements AuthenticationProcess {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultAuthenticationProcess.class);

    /**
     * Passed to PingHelper.ping as its threshold argument, and used only on the automatic-connect
     * path.
     */
    private static final int PING_MAX_THRESHOLD = 120;

    /**
     * Passed to PingHelper.ping as its timeout argument, next to the scheduler, random source and
     * adjustment.
     */
    private static final int PING_TIMEOUT = 3000;

    /** Time in milliseconds to wait for the authentication result after sending the FIDO response over BLE */
    static final int BLE_RESPONSE_AFTER_FIDO_TIMEOUT_MILLISECONDS = 5000;

    /** Time in milliseconds to wait for the authentication result after sending the FIDO response over NFC */
    static final int NFC_RESPONSE_AFTER_FIDO_TIMEOUT_MILLISECONDS = 10000;

    /**
     * Limits the wait for the reader's first packet after the credential is sent. On expiry the
     * data subscriber's onError fires and the process fails with ErrorAfterSendingUserId.
     */
    private static final int WAITING_FOR_DATA_TIMEOUT_MILLISECONDS = 5000;
    /**
     * Limits the wait for the unlock source to emit. On expiry the process fails with
     * ErrorWaitingForDeviceUnlock.
     */
    private static final int WAITING_FOR_UNLOCK_TIMEOUT_MILLISECONDS = 10000;
    /**
     * Taken from the options rather than from the BLE or NFC constants above. It bounds the wait
     * for the final reader packet after the FIDO response is sent.
     */
    private final int mReceiveReplyAfterFidoAuthenticationTimeoutMilliseconds;

    private final Reader mReader;
    private final FidoService mFidoService;
    private final GenericConnection mConnection;
    private final int mPingAdjustment;

    /**
     * Holds the subscription of whichever step is active: the first data listener, then the
     * ping/authentication combination, then the final data listener. Each set replaces what the
     * previous step held.
     */
    private final SerialSubscription mReusableDisposable = new SerialSubscription();
    /**
     * Holds the listener for connection state changes, installed when the flow starts and cleared
     * on disconnect.
     */
    private final SerialSubscription mDisconnectSubscription = new SerialSubscription();
    /**
     * Holds the unlock wait, used only in WaitingForUnlockBeforeChallengeResponse.
     */
    private final SerialSubscription mDeviceUnlockedSubscription = new SerialSubscription();

    /**
     * Set by authenticate() and set to null before any result or error is delivered, so each
     * subscriber gets at most one terminal signal.
     */
    private Subscriber<? super AuthenticationResult> mAuthenticationResultSubscriber;
    /**
     * Stays null unless enablePauseBeforeFidoAuth was called. When not null, a received challenge
     * goes through the unlock-wait state.
     */
    private Observable<Void> mDeviceUnlockedSource;
    /**
     * Recorded from the generated FIDO request. A later Ok result is turned into a
     * FidoSecondFactorRequired error while it is true.
     */
    private boolean mIsMissingRequiredSecondFactor;

    /**
     * Starts in Disconnected, which is the only state from which ConnectionReceived is accepted.
     */
    private final StateMachine<State, Event> mStateMachine = new StateMachine<>(State.Disconnected);

    /**
     * Construct an AuthenticationProcess.
     *
     * @param context              the context used to get the application facet id
     * @param connection           the connection representing the reader
     * @param processOptions       process connect options
     */
    DefaultAuthenticationProcess(final Context context, final GenericConnection connection,
                                 final VendorAuthenticationProcessOptions processOptions) {
        mConnection = connection;
        // The vendor options are wrapped so the FIDO service, reader, timeout and ping adjustment
        // can be read from them.
        final GallagherAuthenticationProcessOptions options = new GallagherAuthenticationProcessOptions(processOptions);
        // The FIDO service and reader are required up front, so missing values fail here instead
        // of inside a state handler.
        mFidoService = Objects.requireNonNull(options.getFidoService());
        mReader = Objects.requireNonNull(options.getReader());
        mReceiveReplyAfterFidoAuthenticationTimeoutMilliseconds = options.getFidoTimeoutMilliseconds();
        mPingAdjustment = options.getPingAdjustment();

        // sendWatch times credential send to challenge handling, and responseWatch times FIDO
        // response send to final result. Both are created stopped.
        final StopWatch sendWatch = new StopWatch(false);
        final StopWatch responseWatch = new StopWatch(false);

        // Start of the exchange: the facility id from the reader's manufacturer data selects which
        // stored credential to present.
        mStateMachine.transitionTo(State.WaitingForFidoResponse).from(State.Disconnected)
                .withEvent(Event.ConnectionReceived)
                .handler((data, oldState) -> {
                    LOG.debug("WaitingForFidoResponse");
                    final AssociatedConnectionData connectionData = connection.getAssociatedConnectionData();
                    final BluetoothReaderParameters readerData = connectionData.getManufacturerSpecificData();
                    final ReaderAction readerAction = connectionData.getConnectAction();
                    final int facilityId = readerData.getFacilityId();
                    final byte[] credentialId = mFidoService.findCredentialToUse(facilityId);
                    // Without a credential nothing is sent to the reader; the machine goes
                    // straight to Disconnected with CouldNotFindUserId.
                    if (credentialId == null) {
                        LOG.error("fidoService.findCredentialToUse for facility id {} returned no results", facilityId);
                        mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.CouldNotFindUserId()));
                        return;
                    }
                    // The data listener is installed before the sends below, so a reply that
                    // arrives right after sending already has a handler. Its timeout runs on the
                    // computation scheduler, while results are observed on the main thread.
                    mReusableDisposable.set(mConnection.data()
                            .timeout(WAITING_FOR_DATA_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS, Clock.wrap(Schedulers.computation()))
                            .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                            .subscribe(new NextErrorSubscriber<byte[]>() {
                                @Override
                                public void onNext(final byte[] data) {
                                    // Only the first packet is handled in this state: the listener
                                    // is swapped out before the packet is acted on.
                                    mReusableDisposable.set(Subscriptions.empty());
                                    final Tlv<FidoTag> tlv = FidoTag.parse(data);
                                    // A packet that fails to parse, or whose tag is unknown, ends
                                    // the process with an InvalidResponseReceived failure.
                                    if (tlv != null && tlv.getTag() != null) {
                                        switch (tlv.getTag()) {
                                            // A challenge must carry child TLVs; an auth request
                                            // with no children is treated as an invalid response.
                                            case CUSTOM_FIDO_AUTH_REQUEST:
                                                if (tlv.getChildren() == null) {
                                                    mStateMachine.trigger(Event.Disconnect,
                                                            new Result.Fail(new AuthenticationException.InvalidResponseReceived("Expected FIDO response")));
                                                    return;
                                                }
                                                // Both branches carry the same credential id and
                                                // TLV. The choice only decides whether to wait for
                                                // unlock first.
                                                if (mDeviceUnlockedSource != null) {
                                                    mStateMachine.trigger(Event.FidoChallengeReceivedWaitForUnlock, new CredentialAndResponse(credentialId, tlv));
                                                } else {
                                                    mStateMachine.trigger(Event.FidoChallengeReceived, new CredentialAndResponse(credentialId, tlv));
                                                }
                                                break;
                                            // The reader may answer with an access decision
                                            // instead of a challenge. That decision is decoded and
                                            // ends the process directly, so responseWatch never
                                            // starts.
                                            case CUSTOM_ACCESS_DECISION:
                                            case CUSTOM_MOBILE_READER_ACCESS_DECISION:
                                                mStateMachine.trigger(Event.Disconnect, getAccessDecisionResult(tlv));
                                                break;
                                            default:
                                                mStateMachine.trigger(Event.Disconnect,
                                                        new Result.Fail(new AuthenticationException.InvalidResponseReceived("Expected FIDO response")));
                                                break;
                                        }
                                    } else {
                                        LOG.error("Error parsing TLV data or unknown tag");
                                        mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidResponseReceived("Buffer of incorrect size")));
                                    }
                                }

                                @Override
                                public void onError(final Throwable e) {
                                    // Covers both the 5000 ms timeout and stream errors from the
                                    // connection.
                                    mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.ErrorAfterSendingUserId(e)));
                                }
                            }));
                    // A Disconnecting connection state ends the process without a Result payload.
                    // Neither the Ok nor the Fail branch of the Disconnected handler then applies,
                    // and the subscriber is not signalled.
                    mDisconnectSubscription.set(mConnection.getStateChanges()
                            .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                            .subscribe(connectionState -> {
                                if (connectionState == GenericConnection.State.Disconnecting) {
                                    mStateMachine.trigger(Event.Disconnect);
                                }
                            }));

                    // Started just before the first send, so the logged time includes any unlock
                    // wait taken before the challenge state.
                    sendWatch.start();
                    // The reader command built from the credential id is sent first, then the
                    // facet id as a TLV.
                    mConnection.send(readerAction.resolveCommandBytes(credentialId));
                    // String.getBytes() encodes with the platform default charset.
                    final byte[] packageNameBytes = Util.getApplicationFacetId(context).getBytes();
                    mConnection.send(FidoTag.create(FidoTag.CUSTOM_FIDO_FACET_ID_NO_NEWLINE, packageNameBytes).serialize());
                })
                .transitionTo(State.WaitingForUnlockBeforeChallengeResponse).from(State.WaitingForFidoResponse).withEvent(Event.FidoChallengeReceivedWaitForUnlock)
                .handler((data, oldState) -> {
                    // Guards the invariant that this state is entered only when an unlock source
                    // was provided at challenge time.
                    if (mDeviceUnlockedSource == null) {
                        throw new FatalError("Entered state WaitingForUnlockBeforeChallengeResponse without an unlockSource!");
                    }
                    // The unlock timeout runs on the main-thread scheduler, so the error callback
                    // arrives there too.
                    mDeviceUnlockedSubscription.set(mDeviceUnlockedSource
                            .timeout(WAITING_FOR_UNLOCK_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                            .subscribe(new Subscriber<Void>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(final Throwable e) {
                                    mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.ErrorWaitingForDeviceUnlock(e)));
                                }

                                @Override
                                public void onNext(final Void aVoid) {
                                    // Only the first unlock emission is used. The same
                                    // CredentialAndResponse is forwarded unchanged into the
                                    // challenge state.
                                    mDeviceUnlockedSubscription.set(Subscriptions.empty());
                                    mStateMachine.trigger(Event.FidoChallengeReceived, data);
                                }
                            }));
                })
                .transitionTo(State.WaitingForChallengeResponse)
                .from(State.WaitingForFidoResponse, State.WaitingForUnlockBeforeChallengeResponse).withEvent(Event.FidoChallengeReceived)
                .handler((data, oldState) -> {
                    LOG.debug("WaitingForChallenge");
                    // Both incoming transitions pass a CredentialAndResponse; anything else is
                    // treated as a programming error.
                    if (!(data instanceof CredentialAndResponse)) {
                        throw new FatalError("Incorrect data passed to the WaitingForChallengeResponse State");
                    }
                    final CredentialAndResponse credentialAndResponse = (CredentialAndResponse) data;
                    final byte[] credentialId = credentialAndResponse.credentialId;
                    final Tlv<FidoTag> response = credentialAndResponse.response;
                    LOG.info("Sent credential and received FIDO challenge in: {} ms", sendWatch.finish());
                    final AssociatedConnectionData connectionData = connection.getAssociatedConnectionData();
                    final int facilityId = connectionData.getManufacturerSpecificData().getFacilityId();
                    // The challenge bytes come from the connect action and the credential id, not
                    // from the reader's TLV. The TLV is passed separately as the serialized
                    // response.
                    final byte[] challenge = connectionData.getConnectAction().resolveChallengeBytes(credentialId);
                    final List<FidoCredential> fidoCredential = mFidoService.getCredentials(credentialId);
                    try {
                        // Builds the JSON request from the reader's TLV, the challenge and the
                        // stored credentials. A parsing failure is caught below and ends the
                        // process.
                        final FidoJsonResult result = DefaultFidoService.generateAuthenticationRequest(response.serialize(), challenge, fidoCredential);
                        mIsMissingRequiredSecondFactor = result.isMissingRequiredSecondFactor();

                        // Only automatic connections ping. Otherwise ping is a single immediate 0,
                        // so the combination below waits only for the FIDO service.
                        final boolean pingWhenAuthenticating = connectionData.getConnectReason() == ConnectReason.AUTO;
                        Observable<Long> ping = Observable.just(0L);
                        if (pingWhenAuthenticating) {
                            ping = PingHelper.ping(mConnection,
                                    Clock.wrap(AndroidMainThreadScheduler.instance()),
                                    new SecureRandom(),
                                    mPingAdjustment,
                                    PING_MAX_THRESHOLD,
                                    PING_TIMEOUT);
                        }

                        // combineLatest emits only after both sources have emitted at least once,
                        // and the selector keeps only the service's JSON string. With pinging on,
                        // a ping that never emits holds back the response; an error from either
                        // source fails with InvalidFidoResponse.
                        mReusableDisposable.set(Observable.combineLatest(
                                ping,
                                mFidoService.authenticateForReader(result.getJsonString(), facilityId, mReader),
                                (l, s) -> s)
                                .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                                .subscribe(new NextErrorSubscriber<String>() {
                                    @Override
                                    public void onNext(final String responseAsJson) {
                                        // Confirms the observeOn above delivered this callback on
                                        // the main thread before the state machine is driven.
                                        Util.verifyMainThread();
                                        // Cleared on the first emission, so a later ping value
                                        // combined with the same string cannot trigger the
                                        // transition twice.
                                        mReusableDisposable.set(Subscriptions.empty());
                                        mStateMachine.trigger(Event.FidoChallengeResponseReceived, responseAsJson);
                                    }

                                    @Override
                                    public void onError(final Throwable e) {
                                        mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidFidoResponse(e)));
                                    }
                                }));
                    } catch (final FidoParsingError error) {
                        mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidFidoResponse(error)));
                    }
                })
                .transitionTo(State.WaitingForAuthenticationResult).from(State.WaitingForChallengeResponse).withEvent(Event.FidoChallengeResponseReceived)
                .handler((data, oldState) -> {
                    LOG.debug("WaitingForAccessDecision");
                    // Only the JSON string from the combination above is accepted as the payload
                    // of this state.
                    if (!(data instanceof String)) {
                        throw new FatalError("Incorrect data passed to the WaitingForAccessDecision State");
                    }

                    // Again subscribed before the response is sent. This timeout uses the
                    // configured value on the main-thread scheduler, and there is no observeOn.
                    mReusableDisposable.set(mConnection.data()
                            .timeout(mReceiveReplyAfterFidoAuthenticationTimeoutMilliseconds, TimeUnit.MILLISECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                            .subscribe(new Subscriber<byte[]>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(final Throwable e) {
                                    mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.ErrorWaitingForAccessDecision(e)));
                                }

                                @Override
                                public void onNext(final byte[] data) {
                                    // First packet only; a second packet would otherwise try to
                                    // trigger Disconnect again.
                                    mReusableDisposable.set(Subscriptions.empty());
                                    final Tlv<FidoTag> tlv = FidoTag.parse(data);
                                    // Only a null parse is rejected here; an empty TLV or a null
                                    // tag is handled inside getResult.
                                    if (tlv == null) {
                                        LOG.error("Error parsing TLV data");
                                        mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidResponseReceived("Buffer of incorrect size")));
                                        return;
                                    }
                                    mStateMachine.trigger(Event.Disconnect, getResult(tlv));
                                }
                            }));
                    // Started before the send, so it is still running when a success result
                    // arrives and its elapsed time can be logged.
                    responseWatch.start();
                    try {
                        // Any exception thrown while converting, checking or sending leads to
                        // InvalidFidoResponse. The data listener set above is then released by the
                        // Disconnected handler.
                        final byte[] fidoAuthResponse = DefaultFidoService.authenticationResponseJsonToByteArray((String) data);
                        Util.Assert(fidoAuthResponse.length != 0, "Invalid JSON Authentication Response byte array");
                        mConnection.send(FidoTag.create(FidoTag.CUSTOM_FIDO_AUTH_RESPONSE, fidoAuthResponse).serialize());
                    } catch (final Exception e) {
                        mStateMachine.trigger(Event.Disconnect, new Result.Fail(new AuthenticationException.InvalidFidoResponse(e)));
                    }
                })
                .transitionTo(State.Disconnected)
                .from(State.WaitingForFidoResponse, State.WaitingForUnlockBeforeChallengeResponse, State.WaitingForChallengeResponse, State.WaitingForAuthenticationResult, State.Disconnected)
                .withEvent(Event.Disconnect)
                .handler((data, oldState) -> {
                    LOG.trace("Entering Disconnected State");

                    // All step subscriptions are released before closing, so stream callbacks from
                    // the closing connection do not drive the machine again.
                    mDisconnectSubscription.set(Subscriptions.empty());
                    mReusableDisposable.set(Subscriptions.empty());
                    mDeviceUnlockedSubscription.set(Subscriptions.empty());

                    mConnection.close();

                    if (data instanceof Result.Ok) {
                        final Result.Ok resultOk = (Result.Ok) data;
                        LOG.debug("Disconnected with success result");
                        // Running only if the FIDO response was sent, so a direct access decision
                        // from the first packet logs no timing.
                        if (responseWatch.isRunning()) {
                            LOG.info("Sent FIDO response and received authentication result in: {} ms", responseWatch.finish());
                        }
                        // A reader success is reported as an error when the FIDO request lacked a
                        // required second factor.
                        if (mIsMissingRequiredSecondFactor) {
                            signalErrorResultToSubscriber(new SecondFactorError.FidoSecondFactorRequired());
                        } else {
                            signalAuthenticationResultToSubscriber(resultOk.authenticationResult);
                        }
                    } else if (data instanceof Result.Fail) {
                        final Result.Fail resultFail = (Result.Fail) data;
                        signalErrorResultToSubscriber(resultFail.authenticationError);
                    }
                });
    }

    /**
     * Must be called before the challenge arrives, because the source is read when the first
     * reader packet is handled.
     */
    void enablePauseBeforeFidoAuth(final Observable<Void> source) {
        mDeviceUnlockedSource = source;
    }


    @Override
    public Observable<AuthenticationResult> authenticate() {
        // Each subscription replaces the stored subscriber. The flow starts only when the machine
        // is Disconnected, so subscribing during an exchange attaches to the one already running.
        return Observable.unsafeCreate(subscriber -> {
            mAuthenticationResultSubscriber = subscriber;
            if (mStateMachine.getCurrentState() == State.Disconnected) {
                mStateMachine.trigger(Event.ConnectionReceived);
            }
            // Unsubscribing clears the subscriber first, then ends an exchange still in progress.
            // After a normal finish the state is already Disconnected and nothing more happens.
            subscriber.add(Subscriptions.create(() -> {
                mAuthenticationResultSubscriber = null;
                if (mStateMachine.getCurrentState() != State.Disconnected) {
                    mStateMachine.trigger(Event.Disconnect);
                }
            }));
        });
    }

    /**
     * The TLV value must be one or two bytes: a decision byte and an optional mode byte. For a
     * value of three bytes, the failure carries its hex text.
     */
    private Result getAccessDecisionResult(final Tlv<FidoTag> tlv) {
        final byte[] data = tlv.getValue();
        if (data == null) {
            return new Result.Fail(new AuthenticationException.InvalidResponseReceived("No response body on final FIDO response"));
        }

        if (data.length != 1 && data.length != 2) {
            return new Result.Fail(new AuthenticationException.InvalidAccessDecision(Util.byteArrayToHexString(data)));
        }

        // The mode specifier is optional, so default to the basic access mode if there's no mode byte.
        final int accessModeRawValue = data.length == 2 ? (int) data[1] : AccessMode.ACCESS.getValue();
        // A null from parse means the pair is not recognised. The failure then carries the hex of
        // the whole TLV, not only its value.
        final AccessResult accessResult = AccessResult.parse(data[0], accessModeRawValue);
        if (accessResult != null) {
            LOG.debug(accessResult.getAccessDecision().toString());
            return new Result.Ok(new AuthenticationResult.AccessDecision(accessResult));
        } else {
            LOG.debug("Unknown access decision returned with value: {}", data[0]);
            return new Result.Fail(new AuthenticationException.InvalidResponseReceived(Util.byteArrayToHexString(tlv.serialize())));
        }
    }

    /**
     * Maps the final reader TLV to a Result: access decisions are decoded as above, override
     * responses become Override or Enumerate, and every other tag fails with the TLV's hex.
     */
    private Result getResult(final Tlv<FidoTag> tlv) {
        if (tlv.isEmpty() || tlv.getTag() == null) {
            return new Result.Fail(new AuthenticationException.InvalidResponseReceived("No response body on final FIDO response"));
        }

        switch (tlv.getTag()) {
            case CUSTOM_ACCESS_DECISION:
            case CUSTOM_MOBILE_READER_ACCESS_DECISION:
                return getAccessDecisionResult(tlv);

            case CUSTOM_OVERRIDE_RESPONSE:
                final Tlv<FidoTag> overrideSucceededPayload = tlv.get(FidoTag.CUSTOM_OVERRIDE_SUCCEEDED);
                final byte[] overrideSucceededData = overrideSucceededPayload.getValue();
                // True only when the first byte equals 1: a value of {1} gives true, while {} or
                // {2} gives false.
                final boolean overrideSucceeded = overrideSucceededData != null &&
                        overrideSucceededData.length > 0 &&
                        overrideSucceededData[0] == 1;
                // Only for an ENUMERATE connect action that has child TLVs. Each override-detail
                // child is turned into a ReaderAction; children of other tags, and details that
                // create returns null for, are skipped, so the list can be empty.
                if (mConnection.getAssociatedConnectionData().getConnectAction().getType() == ReaderActionType.ENUMERATE && tlv.getChildren() != null) {  // enumerate with override details
                    final List<ReaderAction> readerActions = new ArrayList<>();
                    for (final Tlv<FidoTag> child : tlv.getChildren()) {
                        if (FidoTag.CUSTOM_OVERRIDE_DETAIL.equals(child.getTag())) {
                            final ReaderAction readerAction = ReaderAction.create(child);
                            if (readerAction != null) {
                                readerActions.add(readerAction);
                            }
                        }
                    }
                    return new Result.Ok(new AuthenticationResult.Enumerate(overrideSucceeded, readerActions));
                } else {
                    // Not an enumerate action, or no children were returned.
                    return new Result.Ok(new AuthenticationResult.Override(overrideSucceeded));
                }

            default:
                return new Result.Fail(new AuthenticationException.InvalidResponseReceived(Util.byteArrayToHexString(tlv.serialize())));
        }
    }

    /**
     * The field is read into a local and cleared before the callbacks run. A teardown triggered
     * from onNext or onCompleted then sees null and cannot deliver a second signal.
     */
    private void signalAuthenticationResultToSubscriber(final AuthenticationResult authenticationResult) {
        final Subscriber<? super AuthenticationResult> authenticationResultSubscriber = mAuthenticationResultSubscriber;
        if (authenticationResultSubscriber != null) {
            mAuthenticationResultSubscriber = null;
            authenticationResultSubscriber.onNext(authenticationResult);
            authenticationResultSubscriber.onCompleted();
        }
    }

    /**
     * Same single-delivery handling as for results, but it ends the subscriber with onError
     * instead of onNext and onCompleted.
     */
    private void signalErrorResultToSubscriber(final Throwable error) {
        final Subscriber<? super AuthenticationResult> authenticationResultSubscriber = mAuthenticationResultSubscriber;
        if (authenticationResultSubscriber != null) {
            mAuthenticationResultSubscriber = null;
            authenticationResultSubscriber.onError(error);
        }
    }

    /**
     * The states of one exchange; stringValue gives each a lower-camel name.
     */
    enum State implements StringValueConvertible {
        WaitingForFidoResponse,
        WaitingForUnlockBeforeChallengeResponse,
        WaitingForChallengeResponse,
        WaitingForAuthenticationResult,
        Disconnected;

        @Override
        public String stringValue() {
            switch (this) {
                case WaitingForFidoResponse:
                    return "waitingForFidoResponse";
                case WaitingForUnlockBeforeChallengeResponse:
                    return "waitingForUnlockBeforeChallengeResponse";
                case WaitingForChallengeResponse:
                    return "waitingForChallengeResponse";
                case WaitingForAuthenticationResult:
                    return "waitingForAuthenticationResult";
                case Disconnected:
                    return "disconnected";
                default:
                    // Reached only by a constant without a case above; every current constant has
                    // one.
                    throw new FatalError("Unknown state");
            }
        }
    }

    /**
     * Inputs that drive the state machine. Disconnect is accepted from every state, while each of
     * the others is accepted only from particular states.
     */
    enum Event implements StringValueConvertible {
        ConnectionReceived,
        FidoChallengeReceived,
        FidoChallengeReceivedWaitForUnlock,
        FidoChallengeResponseReceived,
        Disconnect;

        @Override
        public String stringValue() {
            switch (this) {
                case ConnectionReceived:
                    return "connectionReceived";
                case FidoChallengeReceived:
                    return "fidoChallengeReceived";
                case FidoChallengeReceivedWaitForUnlock:
                    return "fidoChallengeReceivedWaitForUnlock";
                case FidoChallengeResponseReceived:
                    return "fidoChallengeResponseReceived";
                case Disconnect:
                    return "disconnect";
                default:
                    throw new FatalError("Unknown event");
            }
        }
    }

    /**
     * Carries the credential id and the reader's challenge TLV from the first-packet handler,
     * through the optional unlock wait, into the challenge state.
     */
    private static class CredentialAndResponse {
        final byte[] credentialId;
        final Tlv<FidoTag> response;

        CredentialAndResponse(final byte[] credentialId, final Tlv<FidoTag> response) {
            this.credentialId = credentialId;
            this.response = response;
        }
    }
}
