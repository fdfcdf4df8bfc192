/*
 * Runs one NFC session with an access reader: fragments arriving from the reader are reassembled
 * by the defragmenter, and each whole frame is parsed as a tag-length-value packet. A config
 * packet validates the facility, door and two-factor rules, sets up the reader and starts an
 * authentication process that talks back through this connection. Any other packet is passed on to
 * that process through data(). Outgoing messages are split into fragments and held in a queue,
 * which the NFC service drains one entry per request through getResponse(). State changes and
 * every step that touches the queue are expected on the main thread, and close() only marks the
 * session for disconnect until the queue has been drained.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscriber;
import com.mellarel.rx.Subscription;
import com.mellarel.rx.subjects.PublishSubject;
import com.mellarel.security.libtlv.Tlv;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultNfcConnection implements NfcConnection {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultNfcConnection.class);

    /**
     * Fragment size shared by the defragmenter and fragmenter, so messages in both directions are
     * split and rebuilt at the same boundary.
     */
    private static final int FRAGMENT_SIZE = 250;

    private final Environment mEnvironment;
    private final Context mContext;
    private final BackgroundBroadcastService mBroadcastService;
    /**
     * Set by suspend() and cleared by resume(); while set, send() asks the user once to return to
     * the reader.
     */
    private boolean mIsSuspended;
    /**
     * Taken from the last config packet; resume() sends it back to the reader, and isSuspendable()
     * needs it to be non-null.
     */
    private byte[] mConnectionId;
    /**
     * Ensures the return-to-reader broadcast is sent only once per suspension; resume() resets it.
     */
    private boolean mStartedReturnToReaderActivity;
    private final StopWatch m_stopwatch = new StopWatch();

    @Nullable
    private Subscription mDeviceUnlockedReceiverSubscription;

    // State
    private final PublishSubject<State> mStateChanges = PublishSubject.create();
    /**
     * Reader built from the latest config packet; every broadcast, including those made after
     * authentication ends, refers to it.
     */
    private DefaultReader mConnectingReader;

    /**
     * Null until a config packet passes validation, and reset to null when a new config packet
     * arrives, so getAssociatedConnectionData() fails in between.
     */
    private NfcAssociatedConnectionData mAssociatedConnectionData;

    @Nullable
    private Subscription mAuthenticatorSubscription;

    /**
     * Defragmenter for incoming data
     */
    private final FidoU2fDefragmenter mDefragmenter = FidoU2fDefragmenter.create(FRAGMENT_SIZE);

    /**
     * Fragmenter for outgoing data
     */
    private final FidoU2fFragmenter mFragmenter = new FidoU2fFragmenter(FRAGMENT_SIZE);

    /**
     * Observable that represents a reassembled FIDO 'message'
     */
    private final PublishSubject<byte[]> mPublishData = PublishSubject.create();

    /**
     * When the NFCService requests more data to send to the reader, the data is removed from this queue.
     */
    private final ArrayDeque<byte[]> mFragmentQueue = new ArrayDeque<>();

    /**
     * The constructor replaces this at once with ConnectedDiscoveringFacility, so a new connection
     * starts in a connected state.
     */
    private State mState = State.Disconnected;

    DefaultNfcConnection(Context context,
                         ApplicationState applicationState,
                         BackgroundBroadcastService broadcastService,
                         FidoService fidoService,
                         Environment environment,
                         MobileCredentialService mobileCredentialService,
                         NotificationScheduler notificationScheduler) {
        mContext = context;
        mEnvironment = environment;
        mBroadcastService = broadcastService;

        setState(State.ConnectedDiscoveringFacility);

        mDefragmenter.subscribe(new Subscriber<byte[]>() {
            @Override
            public void onCompleted() {
                mPublishData.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                mPublishData.onError(e);
            }

            @Override
            public void onNext(byte[] frame) {
                Util.verifyMainThread();

                // A frame that cannot be parsed or has no known tag ends the session, since
                // nothing useful can be done with it.
                final Tlv nfcPacket = FidoTag.parse(frame);
                if (nfcPacket == null || nfcPacket.getTag() == null) {
                    LOG.warn("Unparseable TLV or unknown tag");
                    close();
                    return;
                }
                if (nfcPacket.getTag() == FidoTag.NFC_CONFIG_PACKET) {
                    // A new config packet restarts the handshake, so the data from any earlier one
                    // is dropped first.
                    mAssociatedConnectionData = null;
                    setState(State.ConnectedDiscoveringFacility);
                    final byte[] facilityIdBytes = nfcPacket.get(FidoTag.NFC_FACILITY_ID).getValue();

                    if (facilityIdBytes == null || facilityIdBytes.length != 3) {
                        LOG.warn("Unparseable NFC_FACILITY_ID or incorrect length");
                        close();
                        return;
                    }
                    // Pads the three facility bytes with a zero byte and reads them little-endian,
                    // so the first byte is the lowest; for example bytes 0x01 0x02 0x03 give
                    // 0x030201, which is 197121.
                    final int facilityId = ByteBuffer.allocate(4).put(facilityIdBytes).put((byte) 0).order(ByteOrder.LITTLE_ENDIAN).getInt(0);

                    // Readers for facilities with no registered credential are closed quietly
                    // rather than treated as errors.
                    if (!mobileCredentialService.isCredentialRegisteredForFacilityId(facilityId)) {
                        LOG.debug("NFC Ignoring reader with unknown facility id {}", facilityId);
                        close();
                        return;
                    }
                    final byte[] doorNameBytes = nfcPacket.get(FidoTag.NFC_DOOR_NAME).getValue();
                    final byte[] connectionId = nfcPacket.get(FidoTag.NFC_CONNECTION_ID).getValue();
                    // Comparing through Byte.equals means only a value of exactly 1 selects
                    // two-factor mode; any other value means single factor.
                    final boolean isTwoFactor = Byte.valueOf((byte) 1).equals(nfcPacket.get(FidoTag.NFC_SECOND_FACTOR).getInt8(0));

                    // A two-factor reader is refused when the screen is off but the device is not
                    // locked.
                    if (isTwoFactor && !mEnvironment.isScreenOn() && !mEnvironment.isDeviceLocked()) {
                        LOG.debug("Don't allow NFC to connect to two factor mode readers if the device screen is off but not locked");
                        close();
                        return;
                    }
                    if (doorNameBytes == null) {
                        LOG.warn("NFC Ignoring Invalid config packet");
                        close();
                        return;
                    }

                    mConnectionId = connectionId;

                    // Find last non null index
                    int endOfDoorNameId = doorNameBytes.length - 1;
                    while(endOfDoorNameId >= 0 && doorNameBytes[endOfDoorNameId] == 0x00) {
                        endOfDoorNameId--;
                    }
                    // Door name is capped at 26 bytes
                    final int maxDoorNameLength = 26;
                    endOfDoorNameId = Math.min(maxDoorNameLength, endOfDoorNameId + 1);
                    final String doorName = new String(doorNameBytes, 0, endOfDoorNameId, StandardCharsets.UTF_8);

                    if (connectionId != null) {
                        LOG.debug("NFC Config Packet: ConnectionId={}, DoorName={}, FacilityId={}, IsTwoFactor={}",
                                Util.byteArrayToHexString(connectionId), doorName, facilityId, isTwoFactor);
                    }
                    mConnectingReader = DefaultReader.ForNfc(getDeviceId(), doorName, isTwoFactor);
                    final AuthenticationRequest request = new AuthenticationRequest(ConnectReason.AUTO, ReaderAction.requestAccess);

                    // Broadcast the connected state
                    mBroadcastService.broadcastReaderUpdate(mConnectingReader);
                    // Both CONNECTING and CONNECTED are broadcast back to back, since the NFC link
                    // is already up by the time a config packet arrives.
                    mBroadcastService.broadcastDeviceConnectionStateChanged(mConnectingReader, ConnectReason.AUTO, ReaderConnectionState.CONNECTING, null);
                    mBroadcastService.broadcastDeviceConnectionStateChanged(mConnectingReader, ConnectReason.AUTO, ReaderConnectionState.CONNECTED, null);

                    mAssociatedConnectionData = new NfcAssociatedConnectionData(request.getConnectReason(), request.getAction(), new BluetoothReaderParameters(facilityId));

                    // A second config packet on the same link cancels the running authentication
                    // and drops its queued fragments before a new one starts.
                    if (mAuthenticatorSubscription != null) {
                        mFragmentQueue.clear();
                        mAuthenticatorSubscription.unsubscribe();
                        mAuthenticatorSubscription = null;
                    }
                    setState(State.ConnectedAwaitingFidoResult);
                    // Queue an empty frame for the reader
                    mFragmentQueue.add(new byte[0]);

                    final VendorAuthenticationProcessOptions options = new VendorAuthenticationProcessOptions();
                    GallagherAuthenticationProcessOptions.addFidoService(options, fidoService);
                    GallagherAuthenticationProcessOptions.addReader(options, mConnectingReader);
                    GallagherAuthenticationProcessOptions.addFidoTimeoutMilliseconds(options, 10 * 1000);
                    GallagherAuthenticationProcessOptions.addPingAdjustment(options, 0);

                    final DefaultAuthenticationProcess process = new DefaultAuthenticationProcess(context, DefaultNfcConnection.this, options);

                    // When two-factor mode needs a notification to bring the user in,
                    // authentication is paused until the device is unlocked; the condition is
                    // checked again when the pause runs, in case the device was unlocked in the
                    // meantime.
                    if (isTwoFactor && mEnvironment.needNotificationToLaunchForTwoFactor(ConnectionType.NFC)) {
                        process.enablePauseBeforeFidoAuth(Observable.unsafeCreate(subscriber -> {
                            if (mEnvironment.needNotificationToLaunchForTwoFactor(ConnectionType.NFC)) {
                                notificationScheduler.scheduleUnlockNotification(mConnectingReader, wasUnlocked -> {
                                    // A dismissed or expired notification fails the authentication
                                    // with UnlockRequired instead of continuing.
                                    if (!wasUnlocked) {
                                        subscriber.onError(new ReaderConnectionError.UnlockRequired());
                                    } else {
                                        subscriber.onNext(null);
                                        subscriber.onCompleted();
                                    }
                                });
                            } else {
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        }));
                    } else {
                        // INITIALISING is only broadcast when no unlock pause is set up.
                        mBroadcastService.broadcastDeviceConnectionStateChanged(mConnectingReader, ConnectReason.AUTO, ReaderConnectionState.INITIALISING, null);
                    }

                    // After the process ends with either a result or an error, the reader is
                    // reported unavailable 900 ms later on the main thread.
                    mAuthenticatorSubscription = process.authenticate()
                            .doAfterTerminate(() -> {
                                // Delay broadcasting reader unavailable by 900 ms
                                new Handler(Looper.getMainLooper()).postDelayed(() ->
                                        broadcastService.broadcastReaderUnavailable(mConnectingReader), 900);
                            })
                            .subscribe(new NextErrorSubscriber<AuthenticationResult>() {

                                @Override
                                public void onNext(AuthenticationResult result) {
                                    broadcastService.broadcastDeviceConnectionStateChanged(mConnectingReader, ConnectReason.AUTO, ReaderConnectionState.DISCONNECTED, result);
                                    // A completed authentication holds off further automatic
                                    // connections for one second.
                                    applicationState.backoffAutoConnectionsFor(1000L);
                                    LOG.debug("NFC auth result: {}", result);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    LOG.error("NFC Authenticator error", e);
                                    final ReaderConnectionErrorResult errorResult = DefaultFidoService.parseFidoError(e);
                                    mBroadcastService.broadcastDeviceConnectionStateChanged(mConnectingReader, ConnectReason.AUTO, ReaderConnectionState.DISCONNECTED, errorResult.getError());
                                    // Only errors that ask for it hold off automatic connections,
                                    // but every error ends with DISCONNECTED being broadcast.
                                    if (errorResult.shouldBackoffReader()) {
                                        applicationState.backoffAutoConnectionsFor(1000L);
                                    }
                                    // Pending fragments are discarded and the drop marker is put
                                    // at the head of the queue, so the next getResponse() returns
                                    // it to the NFC service.
                                    mFragmentQueue.clear();
                                    mFragmentQueue.push(NfcBackgroundService.DROP_CONNECTION);
                                }
                            });
                } else {
                    LOG.debug("NFC Packet: Tag={}", nfcPacket.getTag());
                    mPublishData.onNext(frame);
                }
            }
        });
    }

    /**
     * Each change is pushed to mStateChanges, which getStateChanges() exposes to other parts of
     * the program in mapped form.
     */
    private void setState(final State state) {
        Util.verifyMainThread();
        LOG.debug("NFC setState to {}", state);
        mState = state;
        mStateChanges.onNext(mState);
    }

    boolean isSuspendable() {
        // Only a connection that has a reader connection id and is waiting on the authentication
        // result can be suspended and resumed later.
        return mConnectionId != null && mState == State.ConnectedAwaitingFidoResult;
    }

    void suspend() {
        LOG.debug("NFC suspending connection with id {}", mConnectionId == null ? "null" : Util.byteArrayToHexString(mConnectionId));
        mIsSuspended = true;
    }

    /**
     * The resume frame is one marker byte followed by the connection id; for a 4-byte id the array
     * is 5 bytes long. It goes to the head of the queue so that it is sent ahead of any fragments
     * already waiting.
     */
    void resume() {
        if (mConnectionId == null) {
            LOG.error("NFC Attempt to resume a connection without a stored connectionID!");
            return;
        }
        LOG.debug("NFC resuming connection with id {}", Util.byteArrayToHexString(mConnectionId));
        mIsSuspended = false;
        mStartedReturnToReaderActivity = false;
        mBroadcastService.broadcastNfcReturnedToReader(mConnectingReader);
        final ByteBuffer buffer = ByteBuffer.allocate(mConnectionId.length + 1);
        buffer.put(NfcBackgroundService.RESUME_CONNECTION);
        buffer.put(mConnectionId);
        mFragmentQueue.addFirst(buffer.array());
    }

    @Override
    public AssociatedConnectionData getAssociatedConnectionData() {
        // Only set once a config packet has been accepted, so calling this earlier is a
        // programming error.
        if (mAssociatedConnectionData == null) {
            throw new FatalError("It is an error to call getAssociatedConnectionData before it is available");
        }
        return mAssociatedConnectionData;
    }

    @Override
    public void send(final byte[] message) {
        Util.verifyMainThread();
        // While suspended, the fragments are still queued, but the user is asked once to bring the
        // phone back to the reader.
        if (mIsSuspended && mContext != null && !mStartedReturnToReaderActivity) {
            mStartedReturnToReaderActivity = true;
            mBroadcastService.broadcastReturnToReaderRequired(mConnectingReader);
        }
        mFragmentQueue.addAll(mFragmenter.getFragmentedFrames(message));
    }

    @Override
    public Observable<byte[]> data() {
        return mPublishData;
    }

    @Override
    public Observable<GenericConnection.State> getStateChanges() {
        return mapToGenericStateChanges(mStateChanges);
    }

    private static Observable<GenericConnection.State> mapToGenericStateChanges(final Observable<State> stateChanges) {
        // Collapses the NFC states into the generic ones: both connected phases map to Connected,
        // and both disconnect phases map to Disconnecting.
        return stateChanges.map(nfcState -> {
            switch (nfcState) {
                case Disconnected:
                    return GenericConnection.State.Disconnected;
                case Connecting:
                    return GenericConnection.State.Connecting;
                case ConnectedDiscoveringFacility:
                case ConnectedAwaitingFidoResult:
                    return GenericConnection.State.Connected;
                case Disconnecting:
                case DisconnectRequested:
                    return GenericConnection.State.Disconnecting;
                default:
                    throw new FatalError("Unhandled case for " + nfcState);
            }
        });
    }

    @Override
    public void close() {
        // Only marks the request; getResponse() moves to Disconnecting once the fragment queue is
        // empty, so data already queued, such as the drop marker, still reaches the reader.
        setState(State.DisconnectRequested);
    }

    @Override
    public void disconnect() {
        // Cancelling the authentication subscription here stops the process from queuing further
        // fragments after the link goes away.
        setState(State.Disconnecting);

        if (m_stopwatch.isRunning()) {
            final long connectionTime = m_stopwatch.finish();
            LOG.info("NFC connection lifetime was {}ms", connectionTime);
        }

        if (mDeviceUnlockedReceiverSubscription != null) {
            mDeviceUnlockedReceiverSubscription.unsubscribe();
            mDeviceUnlockedReceiverSubscription = null;
        }
        if (mAuthenticatorSubscription != null) {
            mAuthenticatorSubscription.unsubscribe();
            mAuthenticatorSubscription = null;
        }
    }

    @Override
    public String getDeviceId() {
        return "nfc";
    }

    /**
     * Fragments that cannot be reassembled end the session; a fragment that completes a frame
     * reaches the subscriber set up in the constructor.
     */
    void enqueueFragment(final byte[] fragment) {
        Util.verifyMainThread();
        try {
            mDefragmenter.enqueueFragment(fragment);
        } catch (FrameInvalidFragmentsException e) {
            LOG.error("NFC Failed to queue fragment from reader", e);
            close();
        }
    }

    int getFragmentQueueSize() {
        return mFragmentQueue.size();
    }

    byte[] getResponse() {
        Util.verifyMainThread();
        // Asking for a response after the connection is Disconnected pushes it back to
        // Disconnecting.
        if (mState == State.Disconnected) {
            setState(State.Disconnecting);
        }

        // An empty queue is answered with an empty array rather than null, and this is the point
        // at which a pending close request takes effect.
        if (mFragmentQueue.isEmpty()) {
            if (mState == State.DisconnectRequested) {
                LOG.debug("NFC getResponse called when state is DisconnectRequested");
                setState(State.Disconnecting);

            }
            return new byte[0];
        }
        return mFragmentQueue.remove();
    }
}
