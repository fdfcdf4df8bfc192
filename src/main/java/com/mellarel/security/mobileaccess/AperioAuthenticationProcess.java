/*
 * Runs one mobile access authentication with an Aperio lock over a GenericConnection, answering
 * the lock as a simulated DESFire card. authenticate() stores the subscriber and fires
 * CONNECTION_REQUEST. The state machine built in the constructor then subscribes to connection
 * data and sends each message, by current state, to AperioDataHandler. The first message must
 * carry a facility ID, which selects an AperioKey and builds the card; later messages are DESFire
 * commands, with an optional biometric second factor, until a fixed command sequence is seen and
 * an empty message closes the transaction. Every ending passes through DISCONNECT, which tears
 * everything down and gives the subscriber at most one result or error.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;

import androidx.biometric.BiometricPrompt;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscriber;
import com.mellarel.rx.functions.Func1;
import com.mellarel.rx.subscriptions.SerialSubscription;
import com.mellarel.rx.subscriptions.Subscriptions;
import com.mellarel.security.libtlv.ByteArrayReader;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs Aperio authentication using an {@link GenericConnection}.
 */
class AperioAuthenticationProcess implements AuthenticationProcess {
    public static final int DATA_TIMEOUT_SECONDS = 10;

    private static final Logger LOG = LoggerFactory.getLogger(AperioAuthenticationProcess.class);

    // Second Factor constants
    private static final byte[] SECOND_FACTOR_REQUIRED = Util.hexStringToByteArray("2FA2FA2FA2FA");
    /**
     * Sent to the device after the biometric prompt succeeds; SECOND_FACTOR_REQUIRED above is
     * compared against the whole second data message while in SEND_CREDENTIALS.
     */
    private static final byte[] SECOND_FACTOR_SUCCESS = Util.hexStringToByteArray("AA");

    /**
     * The three application IDs on the simulated card: one holds the diversification input in
     * plain mode with no key, and the other two hold the same credential payload in full mode
     * under the normal and the 2FA diversified key.
     */
    private static final byte[] DIVERSIFICATION_APP_ID = Util.hexStringToByteArray("2F80F4");
    private static final byte[] PAYLOAD_APP_ID = Util.hexStringToByteArray("2080F4");
    private static final byte[] PAYLOAD_APP_ID_2FA = Util.hexStringToByteArray("2180F4");
    /**
     * Passed unchanged to mSecondFactor.authenticate, which decides which authenticators the
     * prompt may use.
     */
    private static final int ALLOWED_SECOND_FACTOR_AUTHENTICATORS = 33023;
    // Command sequence after which the credentials are considered sent
    private static final List<Byte> DESFIRE_COMMAND_SEQUENCE = Arrays.asList(
            (byte) 0x5A, (byte) 0xBD, (byte) 0x5A, (byte) 0xAA, (byte) 0xAF, (byte) 0xBD
    );
    /**
     * Every application uses file number 0, and the payload files are readable with key number 0,
     * the same key slot that holds the diversified key, at key version 0.
     */
    private static final int DESFIRE_KEY_VERSION = 0x00;
    private static final int DESFIRE_FILE_NUMBER = 0;
    private static final byte KEY_NUMBER = 0;
    /**
     * Log pattern with three placeholders: target state, source state and triggering event.
     */
    private static final String TRANSITION = "Transition: {} from {}, Event: {}";
    private static final String UNEXPECTED_DATA = "Unexpected data";

    /**
     * Starts DISCONNECTED; all transitions are registered in the constructor, and each handler
     * runs after the state has changed.
     */
    private final StateMachine<State, Event> mStateMachine = new StateMachine<>(State.DISCONNECTED);
    /**
     * Each SerialSubscription unsubscribes its previous subscription when a new one is set, so
     * setting Subscriptions.empty() cancels whatever was running: connection state watching, the
     * data stream, and the reply timer.
     */
    private final SerialSubscription mConnectionSubscription = new SerialSubscription();
    private final SerialSubscription mDefragmenterSubscription = new SerialSubscription();
    private final SerialSubscription mDataTimeoutSubscription = new SerialSubscription();
    private final GenericConnection mConnection;
    private final Context mContext;
    /**
     * Kept while the biometric prompt is shown so that a DISCONNECT can close the activity.
     */
    private AperioBiometricUiHostActivity mSecondFactorActivity = null;
    /**
     * Set by authenticate(), and cleared as soon as a result is delivered or the subscriber
     * unsubscribes, so later signals are dropped.
     */
    private Subscriber<? super AuthenticationResult> mAuthenticationResultSubscriber;
    /**
     * Built when the Aperio key is found and set to null on disconnect; sendCredentials fails the
     * transaction if it is still null.
     */
    private AperioSimulatedDesfireCard mSelectedCard = null;
    /**
     * One entry per DESFire exchange, taken from the last command trace entry. It is cleared on
     * each connection request and compared with List.equals, so it has to match
     * DESFIRE_COMMAND_SEQUENCE exactly and in order; once it holds more than six entries it can no
     * longer match.
     */
    private final ArrayList<Byte> mReceivedDesfireCommands = new ArrayList<>();
    private final AperioSecondFactor mSecondFactor;
    private final AperioKeyService mAperioKeyService;
    private final DesfireTransport mTransport;
    /**
     * A value of 0 or less turns off the reply timer in sendAperioData.
     */
    private final int mDataTimeoutSeconds;
    /**
     * Inner class, so its handlers read and trigger the same state machine, card and command list
     * as the outer process.
     */
    private final AperioDataHandler mAperioDataHandler = new AperioDataHandler();

    /**
     * Objects.requireNonNull throws if the options carry no key service or transport, so a process
     * can't be built without them.
     */
    AperioAuthenticationProcess(Context context, GenericConnection connection, VendorAuthenticationProcessOptions options) {
        mContext = context;
        mConnection = connection;
        mSecondFactor = new AperioSecondFactorCompat(mContext);
        AperioAuthenticationProcessOptions aperioOptions = new AperioAuthenticationProcessOptions(options);
        mAperioKeyService = Objects.requireNonNull(aperioOptions.getAperioKeyService());
        mTransport = Objects.requireNonNull(aperioOptions.getTransport());
        mDataTimeoutSeconds = aperioOptions.getDataTimeoutSeconds();

        // Captured by the transition handlers: the first times connection request to key found,
        // the second times key found to disconnect.
        StopWatch connectionStopWatch = new StopWatch(false);
        StopWatch keyStopWatch = new StopWatch(false);

        // CONNECTION_REQUEST starts a run: it resets the command list, watches connection state
        // and subscribes to the data stream.
        mStateMachine.transitionTo(State.WAITING_FOR_FACILITY_ID)
                .from(State.DISCONNECTED)
                .withEvent(Event.CONNECTION_REQUEST)
                .handler((payload, fromState) -> {
                    LOG.info(TRANSITION, State.WAITING_FOR_FACILITY_ID, State.DISCONNECTED, Event.CONNECTION_REQUEST);
                    mReceivedDesfireCommands.clear();
                    // Needed again because the DISCONNECT handler cancels mConnectionSubscription,
                    // so a later authenticate() on the same process would otherwise no longer see
                    // Disconnecting.
                    watchConnectionState();
                    connectionStopWatch.start();
                    mDefragmenterSubscription.set(mConnection.data().subscribe(new NextErrorSubscriber<byte[]>() {
                        // Counted per data subscription, so it restarts at 1 on each connection
                        // request; the handlers rely on message 1 being the facility ID and
                        // message 2 possibly being the second factor marker.
                        private int messageCount = 0;

                        @Override
                        public void onNext(byte[] data) {
                            // Any incoming message cancels the pending reply timer, and a new one
                            // is armed only when something is sent back.
                            mDataTimeoutSubscription.set(Subscriptions.empty());
                            messageCount++;
                            handleAperioData(data, messageCount);
                        }

                        @Override
                        public void onError(Throwable error) {
                            LOG.error("Aperio transaction error", error);
                            mDataTimeoutSubscription.set(Subscriptions.empty());

                            // A null exception message is reported as "Unknown".
                            String errorMessage = error.getMessage() == null ? "Unknown" : error.getMessage();
                            if (error instanceof AperioBleStatusException) {
                                AperioBleStatusException aperioBleStatusException = (AperioBleStatusException) error;
                                switch (aperioBleStatusException.getStatus()) {
                                    case REJECTED:
                                        // Lock rejections end as Ok results that carry a denied
                                        // decision, so the subscriber gets onNext and onCompleted
                                        // rather than onError.
                                        mStateMachine.trigger(Event.DISCONNECT, new Result.Ok(new AuthenticationResult.AccessDecision(new AccessResult(AccessDecision.DENIED_AUTH, AccessMode.ACCESS))));
                                        return;
                                    case ANTI_PASSBACK_REJECTED:
                                        mStateMachine.trigger(Event.DISCONNECT, new Result.Ok(new AuthenticationResult.AccessDecision(new AccessResult(AccessDecision.DENIED_PASSBACK, AccessMode.ACCESS))));
                                        return;
                                    case MESSAGE_TIMEOUT:
                                    case FRAGMENT_TIMEOUT:
                                    case CONNECTION_TIMEOUT:
                                        // The three timeout statuses end as a RemoteClose error
                                        // rather than a communication failure.
                                        mStateMachine.trigger(Event.DISCONNECT, new DisconnectError.RemoteClose());
                                        return;
                                    default:  // other statuses end with the fail result below
                                }
                            }
                            // Reached for exceptions that aren't AperioBleStatusException and for
                            // status values not handled above.
                            mStateMachine.trigger(Event.DISCONNECT, new Result.Fail(new AperioAuthenticationException.DeviceCommunicationError(errorMessage)));
                        }
                    }));
                })
                .transitionTo(State.SEND_CREDENTIALS)
                .from(State.WAITING_FOR_FACILITY_ID)
                .withEvent(Event.FOUND_APERIO_KEY)
                .handler((payload, fromState) -> {
                    LOG.info(TRANSITION, State.SEND_CREDENTIALS, State.WAITING_FOR_FACILITY_ID, Event.FOUND_APERIO_KEY);
                    // The handler runs after the state is already SEND_CREDENTIALS, so a null key
                    // disconnects from there with CredentialNotFound.
                    AperioKey key = (AperioKey) payload;
                    LOG.info("Read broadcast facility ID and got Aperio key in: {} ms", connectionStopWatch.finish());
                    if (key == null) {
                        mStateMachine.trigger(Event.DISCONNECT, new Result.Fail(new AperioAuthenticationException.CredentialNotFound("Aperio key not presented with event")));
                        return;
                    }
                    // The card is built only here, and the second stopwatch starts timing the
                    // credential exchange.
                    mSelectedCard = createDesfireCard(key);
                    keyStopWatch.start();
                })
                .transitionTo(State.WAITING_FOR_SECOND_FACTOR)
                .from(State.SEND_CREDENTIALS)
                .withEvent(Event.SECOND_FACTOR_REQUESTED)
                .handler((payload, fromState) -> {
                    LOG.info(TRANSITION, State.WAITING_FOR_SECOND_FACTOR, State.SEND_CREDENTIALS, Event.SECOND_FACTOR_REQUESTED);
                    // While in WAITING_FOR_SECOND_FACTOR, any data from the lock ends the
                    // transaction; see waitingForSecondFactor.
                    performSecondFactorAuthentication();
                })
                .transitionTo(State.SEND_CREDENTIALS)
                .from(State.WAITING_FOR_SECOND_FACTOR)
                .withEvent(Event.SECOND_FACTOR_RESULT_RECEIVED)
                .handler((payload, fromState) -> {
                    LOG.info(TRANSITION, State.SEND_CREDENTIALS, State.WAITING_FOR_SECOND_FACTOR, Event.SECOND_FACTOR_RESULT_RECEIVED);
                    // Back in SEND_CREDENTIALS, the success byte goes out through sendAperioData,
                    // which also arms the reply timer.
                    sendAperioData(SECOND_FACTOR_SUCCESS);
                })
                .transitionTo(State.WAITING_FOR_TRANSACTION_END)
                .from(State.SEND_CREDENTIALS)
                .withEvent(Event.SEND_CREDENTIALS_COMPLETE)
                .handler((payload, fromState) -> LOG.info(
                        TRANSITION, State.WAITING_FOR_TRANSACTION_END,
                        State.SEND_CREDENTIALS, Event.SEND_CREDENTIALS_COMPLETE))
                .transitionTo(State.DISCONNECTED)
                .from(
                        State.WAITING_FOR_FACILITY_ID,
                        State.SEND_CREDENTIALS,
                        State.WAITING_FOR_SECOND_FACTOR,
                        State.WAITING_FOR_TRANSACTION_END
                )
                .withEvent(Event.DISCONNECT)
                .handler((payload, fromState) -> {
                    // The same teardown runs from every active state; subscriptions are cancelled
                    // before the connection is closed, so data and state callbacks stop before
                    // closing.
                    LOG.info(TRANSITION, State.DISCONNECTED, fromState, Event.DISCONNECT);
                    // Only running if a key was found, so runs that end earlier log no exchange
                    // time.
                    if (keyStopWatch.isRunning()){
                        LOG.info("Sent Aperio key and arrived at authentication result in: {} ms", keyStopWatch.finish());
                    }
                    mConnectionSubscription.set(Subscriptions.empty());
                    mDefragmenterSubscription.set(Subscriptions.empty());
                    mDataTimeoutSubscription.set(Subscriptions.empty());

                    if (mSecondFactorActivity != null) {
                        // The activity is closed after a short delay, and the field is cleared so
                        // it can't be closed twice.
                        mSecondFactorActivity.finish(200L); // finish after 200 ms
                        mSecondFactorActivity = null;
                    }
                    mSelectedCard = null;
                    mConnection.close();

                    // The payload picks the outcome: Ok gives onNext and onCompleted, while Fail,
                    // DisconnectError and SecureAuthenticatorRequired give onError. A null
                    // payload, as sent by watchConnectionState and by unsubscribe, falls to the
                    // Unknown error. After an unsubscribe the subscriber field is already null, so
                    // nothing is sent.
                    if (payload instanceof Result.Ok) {
                        LOG.debug("Disconnected with ok result");
                        Result.Ok okResult = (Result.Ok) payload;
                        signalAuthenticationResultToSubscriber(okResult.authenticationResult);
                    } else if (payload instanceof Result.Fail) {
                        LOG.debug("Disconnected with fail result");
                        Result.Fail failResult = (Result.Fail) payload;
                        signalErrorResultToSubscriber(failResult.authenticationError);
                    } else if (payload instanceof DisconnectError) {
                        LOG.debug("Disconnected with disconnect error");
                        DisconnectError disconnectError = (DisconnectError) payload;
                        signalErrorResultToSubscriber(disconnectError);
                    } else if (payload instanceof SecondFactorError.SecureAuthenticatorRequired) {
                        LOG.debug("Disconnected with 2FA secure authenticator required result");
                        SecondFactorError.SecureAuthenticatorRequired secondFactorError = (SecondFactorError.SecureAuthenticatorRequired) payload;
                        signalErrorResultToSubscriber(secondFactorError);
                    } else {
                        LOG.debug("Disconnected with unknown result: {}", payload);
                        signalErrorResultToSubscriber(new AperioAuthenticationException.Unknown("Unknown error"));
                    }
                });

        watchConnectionState();
    }

    /**
     * Observed on the Android main thread scheduler; only the Disconnecting state acts, triggering
     * DISCONNECT with no payload, which a still-attached subscriber receives as an Unknown error.
     */
    private void watchConnectionState() {
        mConnectionSubscription.set(mConnection.getStateChanges()
                .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                .subscribe(connectionState -> {
                    if (connectionState == GenericConnection.State.Disconnecting) {
                        mStateMachine.trigger(Event.DISCONNECT);
                    }
                }));
    }

    @Override
    public Observable<AuthenticationResult> authenticate() {
        // Each subscription replaces the stored subscriber. A run is started only from
        // DISCONNECTED, so subscribing during an active run just attaches to it.
        return Observable.unsafeCreate(subscriber -> {
            mAuthenticationResultSubscriber = subscriber;
            if (mStateMachine.getCurrentState() == State.DISCONNECTED) {
                mStateMachine.trigger(Event.CONNECTION_REQUEST);
            }
            subscriber.add(Subscriptions.create(() -> {
                // The subscriber is cleared before DISCONNECT is triggered, so unsubscribing tears
                // down the run without calling back into the subscriber that is leaving.
                mAuthenticationResultSubscriber = null;
                if (mStateMachine.getCurrentState() != State.DISCONNECTED) {
                    mStateMachine.trigger(Event.DISCONNECT);
                }
            }));
        });
    }

    /**
     * Emits state changes from the state machine, for observers outside the authentication result.
     */
    Observable<State> getStateChanges() {
        return mStateMachine.getStateChanges();
    }

    /**
     * Copies the subscriber and clears the field before calling onNext, so any signal raised
     * during or after delivery finds null and is dropped.
     */
    private void signalAuthenticationResultToSubscriber(AuthenticationResult authenticatorResult) {
        if (mAuthenticationResultSubscriber != null) {
            Subscriber<? super AuthenticationResult> localSubscriber = mAuthenticationResultSubscriber;
            mAuthenticationResultSubscriber = null;
            localSubscriber.onNext(authenticatorResult);
            localSubscriber.onCompleted();
        }
    }

    /**
     * Same hand-off as for success: the field is cleared before onError, so the subscriber
     * receives only one terminal signal.
     */
    private void signalErrorResultToSubscriber(Throwable authenticationError) {
        if (mAuthenticationResultSubscriber != null) {
            Subscriber<? super AuthenticationResult> localSubscriber = mAuthenticationResultSubscriber;
            mAuthenticationResultSubscriber = null;
            localSubscriber.onError(authenticationError);
        }
    }

    /**
     * Arms the timer before sending, replacing any earlier one. If no data arrives within
     * mDataTimeoutSeconds, DISCONNECT ends the run with a Timeout error. With 10 seconds, a reply
     * sent now and nothing received triggers DISCONNECT 10 seconds later on the main thread.
     */
    private void sendAperioData(byte[] data) {
        if (mDataTimeoutSeconds > 0) {
            mDataTimeoutSubscription.set(Observable.timer(mDataTimeoutSeconds,
                    TimeUnit.SECONDS, Clock.wrap(AndroidMainThreadScheduler.instance())).subscribe(
                    new NextErrorSubscriber<Long>() {
                        @Override
                        public void onNext(Long ignored) {
                            LOG.error("Timeout reached on Aperio data");
                            mStateMachine.trigger(Event.DISCONNECT, new AperioDisconnectError.Timeout());
                        }

                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Data timeout timer error", e);
                        }
                    }));
        }
        mConnection.send(data);
    }

    /**
     * Routes each message by the current state. DISCONNECTED hits the default branch, where the
     * DISCONNECT trigger has no transition to follow.
     */
    private void handleAperioData(byte[] data, int messageCount) {
        // The check keeps the hex conversion from running unless trace logging is on.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Aperio state {} - received data [{}] {}",
                    mStateMachine.getCurrentState().name(),
                    messageCount,
                    Util.byteArrayToHexString(data));
        }

        switch (mStateMachine.getCurrentState()) {
            case WAITING_FOR_FACILITY_ID:
                mAperioDataHandler.waitingForFacilityId(data, messageCount);
                break;
            case WAITING_FOR_SECOND_FACTOR:
                mAperioDataHandler.waitingForSecondFactor(data);
                break;
            case SEND_CREDENTIALS:
                mAperioDataHandler.sendCredentials(data, messageCount);
                break;
            case WAITING_FOR_TRANSACTION_END:
                mAperioDataHandler.waitingForTransactionEnd(data);
                break;
            default:
                mStateMachine.trigger(Event.DISCONNECT,
                        new Result.Fail(
                                new AperioAuthenticationException.DeviceCommunicationError(
                                        UNEXPECTED_DATA)));
        }
    }

    /**
     * Starts the host activity in the background and shows the biometric prompt once it exists.
     * The trailing subscribe() passes no handlers, and the flatMap always emits null, so results
     * come back only through state machine events.
     */
    private void performSecondFactorAuthentication() {
        AperioBiometricUiHostActivity.start(mContext)
                .flatMap(new Func1<AperioBiometricUiHostActivity, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(AperioBiometricUiHostActivity activity) {
                        // The transaction may have ended while the activity was starting.
                        if (mStateMachine.getCurrentState() == State.DISCONNECTED) {
                            activity.finish(0L);
                            return Observable.just(null);
                        }
                        // Stored so that the DISCONNECT handler can close the activity if the run
                        // ends while the prompt is open.
                        mSecondFactorActivity = activity;
                        // Stays NOT_SUPPORTED if authenticate throws, which then ends the run with
                        // SecureAuthenticatorRequired.
                        AperioSecondFactor.AuthenticatorStatus authenticatorStatus =
                                AperioSecondFactor.AuthenticatorStatus.NOT_SUPPORTED;
                        try {
                            authenticatorStatus = mSecondFactor.authenticate(
                                    ALLOWED_SECOND_FACTOR_AUTHENTICATORS, activity,
                                    new BiometricPrompt.AuthenticationCallback() {
                                        @Override
                                        public void onAuthenticationError(
                                                int errorCode, CharSequence errString) {
                                            // A prompt error closes the activity and, if the run
                                            // is still active, ends it with SecondFactorFailed.
                                            activity.finish(200L);
                                            if (mStateMachine.getCurrentState() != State.DISCONNECTED) {
                                                mStateMachine.trigger(Event.DISCONNECT,
                                                        new Result.Fail(
                                                                new AperioAuthenticationException.SecondFactorFailed(
                                                                        "Second factor authentication failed on authenticate")));
                                            }
                                            super.onAuthenticationError(errorCode, errString);
                                        }

                                        @Override
                                        public void onAuthenticationSucceeded(
                                                BiometricPrompt.AuthenticationResult result) {
                                            super.onAuthenticationSucceeded(result);
                                            activity.finish(200L);
                                            // Success moves WAITING_FOR_SECOND_FACTOR back to
                                            // SEND_CREDENTIALS, whose handler sends the success
                                            // byte.
                                            mStateMachine.trigger(Event.SECOND_FACTOR_RESULT_RECEIVED);
                                        }
                                    });
                        } catch (Exception e) {
                            LOG.error("Authenticating with Biometric Prompt failed", e);
                        }
                        // Also ends the run when the device can't offer a suitable authenticator,
                        // unless a disconnect already happened.
                        if (authenticatorStatus == AperioSecondFactor.AuthenticatorStatus.NOT_SUPPORTED
                                && mStateMachine.getCurrentState() != State.DISCONNECTED) {
                            mStateMachine.trigger(Event.DISCONNECT,
                                    new SecondFactorError.SecureAuthenticatorRequired());
                        }
                        return Observable.just(null);
                    }
                }).subscribe();
    }

    /**
     * Builds the card that the lock reads. It has three applications, all using file 0: the
     * diversification input in plain mode, and the credential payload under the normal and the 2FA
     * diversified key. It uses the transport from the options.
     */
    private AperioSimulatedDesfireCard createDesfireCard(AperioKey key) {

        return new AperioSimulatedDesfireCard(mTransport)
                .addApplication(
                        new DesfireAppId(DIVERSIFICATION_APP_ID),
                        new DesfireFile(
                                DESFIRE_FILE_NUMBER,
                                key.getDiversificationInput(),
                                Desfire.CommunicationMode.PLAIN,
                                DesfireAccessRights.readOnly(14)),
                        null // No keys for app
                )
                .addApplication(
                        new DesfireAppId(PAYLOAD_APP_ID),
                        new DesfireFile(
                                DESFIRE_FILE_NUMBER,
                                key.getCredentialPayload(),
                                Desfire.CommunicationMode.FULL,
                                DesfireAccessRights.readOnly(KEY_NUMBER)),
                        new DesfireKey(KEY_NUMBER, key.getDiversifiedKey(),
                                DESFIRE_KEY_VERSION))
                .addApplication(
                        new DesfireAppId(PAYLOAD_APP_ID_2FA),
                        new DesfireFile(
                                DESFIRE_FILE_NUMBER,
                                key.getCredentialPayload(),
                                Desfire.CommunicationMode.FULL,
                                DesfireAccessRights.readOnly(KEY_NUMBER)),
                        new DesfireKey(KEY_NUMBER, key.getDiversifiedKey2FA(),
                                DESFIRE_KEY_VERSION));

    }

    /**
     * Each constant returns its camel-case name from stringValue.
     */
    enum State implements StringValueConvertible {
        WAITING_FOR_FACILITY_ID {
            @Override
            public String stringValue() {
                return "waitingForFacilityId";
            }
        },
        WAITING_FOR_SECOND_FACTOR {
            @Override
            public String stringValue() {
                return "waitingForSecondFactor";
            }
        },
        SEND_CREDENTIALS {
            @Override
            public String stringValue() {
                return "sendCredentials";
            }
        },
        WAITING_FOR_TRANSACTION_END {
            @Override
            public String stringValue() {
                return "waitingForTransactionEnd";
            }
        },
        DISCONNECTED {
            @Override
            public String stringValue() {
                return "disconnected";
            }
        };

        @Override
        public abstract String stringValue();
    }

    /**
     * Events that drive the state machine; stringValue gives each a camel-case name.
     */
    enum Event implements StringValueConvertible {
        CONNECTION_REQUEST {
            @Override
            public String stringValue() {
                return "connectionRequest";
            }
        },
        FOUND_APERIO_KEY {
            @Override
            public String stringValue() {
                return "foundAperioKey";
            }
        },
        SECOND_FACTOR_REQUESTED {
            @Override
            public String stringValue() {
                return "secondFactorRequested";
            }
        },
        SECOND_FACTOR_RESULT_RECEIVED {
            @Override
            public String stringValue() {
                return "secondFactorResultReceived";
            }
        },
        SEND_CREDENTIALS_COMPLETE {
            @Override
            public String stringValue() {
                return "sendCredentialsComplete";
            }
        },
        DISCONNECT {
            @Override
            public String stringValue() {
                return "disconnect";
            }
        };

        @Override
        public abstract String stringValue();
    }

    private class AperioDataHandler {
        /**
         * Only the first message is accepted here. For example, bytes 10 27 00 00 read
         * little-endian give facility 10000 (0x2710), which is then looked up in the key service.
         */
        private void waitingForFacilityId(byte[] data, int messageCount) {
            // An empty message before the facility ID is treated as the lock closing, giving
            // RemoteClose.
            if (data.length == 0) {
                LOG.error("Transaction cannot be concluded in this state");
                mStateMachine.trigger(Event.DISCONNECT, new DisconnectError.RemoteClose());
                return;
            }

            // read only initial facility id message
            if (messageCount == 1 && data.length == 4) {
                int facilityId = ByteArrayReader.getInt32(data, 0, ByteOrder.LITTLE_ENDIAN);
                AperioKey aperioKey = mAperioKeyService.getKeyForFacility(facilityId);

                if (aperioKey == null) {
                    LOG.error("No Aperio key found for facility id {}", facilityId);
                    mStateMachine.trigger(Event.DISCONNECT,
                            new Result.Fail(
                                    new AperioAuthenticationException.CredentialNotFound(
                                            "Aperio key not found for facility id: "
                                                    + facilityId)));
                } else {
                    mStateMachine.trigger(Event.FOUND_APERIO_KEY, aperioKey);
                }
            } else {
                LOG.error("Expecting device to send facility id, but got data packet [{}] of length {}",
                        messageCount, data.length);
                mStateMachine.trigger(Event.DISCONNECT,
                        new Result.Fail(
                                new AperioAuthenticationException.FacilityIdNotFound(
                                        "Could not find facility id in transaction")));
            }
        }

        /**
         * Handles the DESFire exchange; an empty message here ends with an Ok result carrying
         * DENIED_UNEXPECTED rather than an error.
         */
        private void sendCredentials(byte[] data, int messageCount) {
            if (data.length == 0) {
                LOG.error("Transaction cannot be concluded in this state");
                mStateMachine.trigger(Event.DISCONNECT,
                        new Result.Ok(
                                new AuthenticationResult.AccessDecision(
                                        new AccessResult(
                                                AccessDecision.DENIED_UNEXPECTED,
                                                AccessMode.ACCESS))));
                return;
            }

            // The marker is checked only on message 2, the first one after the facility ID; the
            // same bytes at any other point go to the card as a command.
            if (messageCount == 2 && Arrays.equals(data, SECOND_FACTOR_REQUIRED)) {
                mStateMachine.trigger(Event.SECOND_FACTOR_REQUESTED);
                return;
            }

            if (mSelectedCard == null) {
                LOG.error("Card does not exist");
                mStateMachine.trigger(Event.DISCONNECT,
                        new Result.Fail(
                                new AperioAuthenticationException.CredentialNotFound(
                                        "Credential missing when exchanging with device")));
                return;
            }

            try {
                // The card builds the reply and records the exchange; the latest command trace
                // entry goes through Util.unwrap, with 0 as the default, into the command list.
                byte[] responseData = mSelectedCard.exchangeDesfire(data);
                mReceivedDesfireCommands.add(Util.unwrap(
                        ArrayUtils.last(mSelectedCard.getCommandTrace()), (byte) 0));
                // The reply is sent before the sequence check, so the last response reaches the
                // lock before the state moves on.
                sendAperioData(responseData);
            } catch (DesfireTransportException e) {
                LOG.error("Error while exchanging desfire commands", e);
                mStateMachine.trigger(Event.DISCONNECT,
                        new Result.Fail(
                                new AperioAuthenticationException.DeviceCommunicationError(
                                        "Failed to generate response")));
                // Returns before the sequence check, so a failed exchange records no command.
                return;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Received instructions currently: {}",
                        Util.byteArrayToHexString(
                                Util.byteListToByteArray(mReceivedDesfireCommands, (byte) 0)));
            }
            // For example, after six exchanges whose recorded commands equal the six-entry list,
            // the state moves to WAITING_FOR_TRANSACTION_END, and the next message is expected to
            // be empty.
            if (mReceivedDesfireCommands.equals(DESFIRE_COMMAND_SEQUENCE)) {
                mStateMachine.trigger(Event.SEND_CREDENTIALS_COMPLETE);
            }
        }

        /**
         * An empty message ends the run as an Ok result with an UNKNOWN access decision; any data
         * is reported as unexpected.
         */
        private void waitingForTransactionEnd(byte[] data) {
            if (data.length == 0) {
                LOG.info("Transaction completed");
                mStateMachine.trigger(Event.DISCONNECT, new Result.Ok(
                        new AuthenticationResult.AccessDecision(
                                new AccessResult(
                                        AccessDecision.UNKNOWN,
                                        AccessMode.ACCESS))
                ));
            } else {
                mStateMachine.trigger(Event.DISCONNECT,
                        new Result.Fail(
                                new AperioAuthenticationException.DeviceCommunicationError(
                                        UNEXPECTED_DATA)));
            }
        }

        /**
         * The lock is expected to stay silent while the prompt is shown; an empty message is read
         * as a timeout (RemoteClose), and any other data is reported as unexpected.
         */
        private void waitingForSecondFactor(byte[] data) {
            if (data.length == 0) {
                LOG.error("Timeout waiting for second factor");
                mStateMachine.trigger(Event.DISCONNECT, new DisconnectError.RemoteClose());
            } else {
                mStateMachine.trigger(Event.DISCONNECT,
                        new Result.Fail(
                                new AperioAuthenticationException.DeviceCommunicationError(
                                        UNEXPECTED_DATA)));
            }
        }
    }
}
