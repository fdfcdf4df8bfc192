/*
 * Manages one BLE GATT link to a reader peripheral by receiving Android's GATT callbacks,
 * re-posting them to the main thread, and publishing each BluetoothConnection state to
 * mStateChanges. Connecting runs through connect, then onConnectionStateChange (connected, so
 * start service discovery), then onServicesDiscovered (find the door service and data
 * characteristic, then Connected). After that, enableNotifications writes the client configuration
 * descriptor. Outbound bytes are split by the fragmenter into mFragmentQueue and written one
 * packet at a time; mWriting keeps at most one GATT write outstanding, and onCharacteristicWrite
 * drains the next packet. Inbound notifications are copied and fed to the defragmenter, whose
 * stream data() exposes, while close writes the descriptor to disable notifications so that
 * onDescriptorWrite then disconnects.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscriber;
import com.mellarel.rx.subjects.PublishSubject;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bluetooth implementation of a {@link GenericConnection}.
 */
class DefaultBluetoothConnection extends BluetoothGattCallback implements BluetoothConnection {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultBluetoothConnection.class);
    protected final Context mContext;
    protected final BluetoothPeripheral mPeripheral;
    protected final Handler mMainThreadHandler;
    protected final String mDeviceId;
    /**
     * This is written only through setState on the main thread, so the emitted values and mState
     * always agree.
     */
    protected final PublishSubject<State> mStateChanges;
    protected final DataDefragmenter mDefragmenter;
    protected final DataFragmenter mFragmenter;
    /**
     * The state starts as Disconnected and changes only in setState.
     */
    protected State mState = State.Disconnected;
    private final BluetoothAssociatedConnectionData mAssociatedConnectionData;
    /**
     * Holds the enableNotifications subscriber while its descriptor write is pending.
     * onDescriptorWrite completes it and clears it.
     */
    private Subscriber<? super Void> mEnableNotificationsSubscriber;
    /**
     * Counts reconnect attempts after an early GATT failure. It is never reset, so this object
     * retries at most twice in its lifetime.
     */
    private int mConnectRetryCount;
    /**
     * Characteristic that the connection writes to and reads from.
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;
    /**
     * Assigned only when GATT reports STATE_CONNECTED. Null therefore means no connection has
     * succeeded yet, which the disconnect branch uses to decide whether to retry.
     */
    private BluetoothGatt mGatt;
    /**
     * True if this bluetooth connection is currently writing data.
     */
    private boolean mWriting = false;
    /**
     * Queue of outbound packets
     */
    private final ArrayDeque<byte[]> mFragmentQueue = new ArrayDeque<>();

    DefaultBluetoothConnection(Context context, BluetoothPeripheral peripheral, BluetoothAssociatedConnectionData associatedConnectionData, BluetoothDataHandlers dataHandlers) {
        this.mContext = context;
        this.mStateChanges = PublishSubject.create();
        this.mConnectRetryCount = 0;
        this.mPeripheral = peripheral;
        this.mAssociatedConnectionData = associatedConnectionData;
        // Every GATT callback and public action is re-posted to this handler. The queue, flags and
        // state are thus only touched on the main thread, which is what verifyMainThread checks.
        this.mMainThreadHandler = new Handler(context.getMainLooper());
        this.mDeviceId = peripheral.getId();

        mDefragmenter = dataHandlers.getDefragmenter();
        mFragmenter = dataHandlers.getFragmenter();
    }

    @Override
    public AssociatedConnectionData getAssociatedConnectionData() {
        return mAssociatedConnectionData;
    }

    /**
     * A write starts only when none is in flight; otherwise the packet waits for
     * onCharacteristicWrite. For example, a send split into three fragments writes the first here,
     * and the second and third go out one per write callback.
     */
    private void processSendQueue() {
        // The write uses mGatt and mBluetoothGattCharacteristic, which are set only during
        // connection. Callers should send only after the state reaches Connected.
        if (!mFragmentQueue.isEmpty() && !mWriting) {
            byte[] toSend = mFragmentQueue.remove();
            sendPacketToDevice(toSend, mBluetoothGattCharacteristic, mGatt);
        }
    }

    @Override
    public void send(byte[] data) {
        mMainThreadHandler.post(() -> {
            // Frames are appended to the tail, so the bytes from separate send calls go out in
            // call order.
            mFragmenter.appendFragmentedFrames(data, mFragmentQueue);
            processSendQueue();
        });
    }

    @Override
    public void sendRaw(byte[] data) {
        mMainThreadHandler.post(() -> {
            // The data is queued as a single packet without fragmenting, so the caller must fit it
            // into one write.
            mFragmentQueue.add(data);
            processSendQueue();
        });
    }

    @Override
    public BluetoothPeripheral getPeripheral() {
        return mPeripheral;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public Observable<byte[]> data() {
        return mDefragmenter.getData();
    }

    @Override
    public Observable<Void> enableNotifications() {
        // Nothing happens until subscription. The asserts then require service discovery to have
        // set the gatt and characteristic, and no write to be pending.
        return Observable.unsafeCreate(subscriber -> {
            mMainThreadHandler.post(() -> {
                Util.AssertNotNull(mGatt);
                Util.AssertNotNull(mBluetoothGattCharacteristic);
                Util.Assert(!mWriting);
                // If enabling notifications locally fails, the link is closed before the error is
                // emitted.
                if (!mGatt.setCharacteristicNotification(mBluetoothGattCharacteristic, true)) {
                    close();
                    subscriber.onError(new BluetoothError("gatt.setCharacteristicNotification failed"));
                    return;
                }
                LOG.debug("Successfully subscribed to bluetooth characteristic");
                BluetoothGattDescriptor gattDescriptor = mBluetoothGattCharacteristic.getDescriptor(BleUtils.CLIENT_CONFIG_DESCRIPTOR_UUID);
                if (gattDescriptor == null) {
                    subscriber.onError(new BluetoothError("Couldn't find the expected characteristic descriptor"));
                    return;
                }
                if (gattDescriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                    // Notifications are already enabled...
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }
                gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // mWriting is set before the descriptor write so processSendQueue cannot start a
                // characteristic write alongside it. The subscriber is stored after
                // writeDescriptor, but onDescriptorWrite is posted to this same thread, so it
                // cannot run before the assignment.
                mWriting = true;
                mGatt.writeDescriptor(gattDescriptor);
                mEnableNotificationsSubscriber = subscriber;
            });
        });
    }

    @Override
    public State getState() {
        return mState;
    }


    @Override
    public Observable<GenericConnection.State> getStateChanges() {
        return mapToGenericStateChanges(mStateChanges);
    }

    @Override
    public Observable<BluetoothConnection.State> getBluetoothStateChanges() {
        return mStateChanges;
    }

    /**
     * The three setup states all appear to generic observers as Connecting. Any constant not
     * listed reaches the FatalError.
     */
    public static Observable<GenericConnection.State> mapToGenericStateChanges(Observable<BluetoothConnection.State> bluetoothStateChanges) {
        return bluetoothStateChanges.map(bluetoothConnectionState -> {
            switch (bluetoothConnectionState) {
                case ConnectedDiscoveringServices:
                case ConnectedEnablingNotifications:
                case Connecting:
                    return GenericConnection.State.Connecting;
                case Connected:
                    return GenericConnection.State.Connected;
                case Disconnected:
                    return GenericConnection.State.Disconnected;
                case Disconnecting:
                    return GenericConnection.State.Disconnecting;
            }
            throw new FatalError("Unhandled case for " + bluetoothConnectionState);
        });
    }

    @Override
    public void close() {
        // In the two setup states the gatt is closed first and control falls into the Connected
        // branch. In Connected, notifications are switched off and onDescriptorWrite performs the
        // disconnect. In the remaining states, close does nothing.
        mMainThreadHandler.post(() -> {
            LOG.debug("BluetoothConnection.close() called while state is {}", mState);
            switch (mState) {
                case ConnectedDiscoveringServices:
                case ConnectedEnablingNotifications:
                    if (mGatt != null) {
                        mGatt.close();
                    }
                    // falls through
                case Connected:
                    if (mBluetoothGattCharacteristic == null || mGatt == null) {
                        LOG.warn("close isn't doing anything; mBluetoothGattCharacteristic or mGatt was null");
                        return;
                    }
                    List<BluetoothGattDescriptor> list = mBluetoothGattCharacteristic.getDescriptors();
                    if (list != null && !list.isEmpty()) {
                        BluetoothGattDescriptor gattDescriptor = list.get(0);
                        // onDescriptorWrite recognises this value and calls gatt.disconnect, so
                        // closing happens in two steps: the descriptor write, then the disconnect.
                        gattDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        mWriting = true;
                        mGatt.writeDescriptor(gattDescriptor);
                    }
                    break;
                default:
                    // Do nothing
                    break;
            }
        });
    }


    private void setState(State newState) {
        // Checked because mState, the subject and every reader of them are confined to the main
        // thread.
        Util.verifyMainThread();
        this.mState = newState;
        mStateChanges.onNext(newState);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        mMainThreadHandler.post(() -> {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    LOG.debug("Connected to bluetooth gatt");
                    mGatt = gatt;
                    setState(State.ConnectedDiscoveringServices);
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    LOG.debug("Connecting");
                    setState(State.Connecting);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    LOG.debug("Disconnected from bluetooth gatt with status:" + status);
                    // The gatt is closed on every disconnect report, whether or not a retry
                    // follows.
                    gatt.close();

                    // if gatt was null, then the connection was never successful, so we can infer that
                    // we have disconnected early, even though the client might not know this. We should
                    // attempt retries (up to 2). However if the status was 0, it was a normal disconnect
                    // by which we left...
                    if (mGatt == null && status != BluetoothGatt.GATT_SUCCESS && mConnectRetryCount < 2) {
                        LOG.warn("Gatt disconnected early; Retrying connection...");
                        // Trace: a first attempt that fails with a non-success status moves the
                        // count from 0 to 1 and reconnects, and a second failure moves it to 2. A
                        // third failure skips the retry (2 < 2 is false) and sets Disconnected, so
                        // there are at most three attempts.
                        mConnectRetryCount++;
                        connect();
                        return;
                    }

                    setState(State.Disconnected);
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    LOG.debug("Disconnecting");
                    setState(State.Disconnecting);
                    break;
                default:
                    // An unknown GATT state throws from inside the posted runnable, on the main
                    // thread.
                    throw new FatalError("Unhandled GATT state " + newState);
            }
        });
    }

    @Override
    public void connect() {
        // connectGatt runs after a 100 ms delay, with autoConnect off and LE transport, and with
        // this object receiving the callbacks. Retries from onConnectionStateChange go through the
        // same path.
        mMainThreadHandler.postDelayed(() -> mPeripheral.getDevice().connectGatt(
                mContext,
                false, // autoConnect
                DefaultBluetoothConnection.this,
                BluetoothDevice.TRANSPORT_LE
            ), 100);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mMainThreadHandler.post(() -> {
            LOG.debug("Discovered bluetooth services");
            LOG.debug("Retrieving BLE GATT service for advertised service: {}", mAssociatedConnectionData.getAdvertisedServiceUuid());
            // The door service UUID is derived from the advertised service UUID in the associated
            // data. The data characteristic UUID is in turn derived from the door service.
            final UUID doorService = VendorBluetoothService.getDoorServiceUuidFromAdvertisedServiceUuid(
                    mAssociatedConnectionData.getAdvertisedServiceUuid());
            LOG.debug("Resolved BLE GATT door service: {}", doorService);
            BluetoothGattService gattService = gatt.getService(doorService);
            // Here mGatt is already set, so the STATE_DISCONNECTED that follows closes the gatt
            // and sets Disconnected without a retry.
            if (gattService == null) {
                LOG.warn("Gatt does not have door service; possible disconnect during service discovery?");
                setState(State.Disconnecting);
                if (mGatt != null) {
                    mGatt.disconnect();
                }
                return;
            }

            final UUID dataCharacteristic =
                VendorBluetoothService.getCharacteristicUuidFromDoorServiceUuid(
                        doorService);

            LOG.debug("Retrieving BLE GATT characteristic {}", dataCharacteristic);
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(dataCharacteristic);
            // The field is assigned even when the lookup returns null; the state then moves to
            // Disconnecting below.
            mBluetoothGattCharacteristic = characteristic;
            if (characteristic == null) {
                LOG.warn("door service does not have data characteristic; possible disconnect during service discovery?");
                setState(State.Disconnecting);
                if (mGatt != null) {
                    mGatt.disconnect();
                }
                return;
            }
            // Writes go out without a response, but the queue still advances on each
            // onCharacteristicWrite callback.
            final int writeConfig = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            characteristic.setWriteType(writeConfig);
            setState(State.Connected);
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mMainThreadHandler.post(() -> {
            // The flag is cleared whatever the status, and a packet that failed is not queued
            // again. The next packet uses the gatt and characteristic passed to this callback.
            mWriting = false;
            if (!mFragmentQueue.isEmpty()) {
                byte[] data = mFragmentQueue.remove();
                sendPacketToDevice(data, characteristic, gatt);
            }
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mMainThreadHandler.post(() -> {
            mWriting = false;

            // A completed disable write ends the link. Any other descriptor write completes a
            // waiting enableNotifications subscriber once and then clears it.
            if (descriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
                gatt.disconnect();
            } else if (mEnableNotificationsSubscriber != null) {
                mEnableNotificationsSubscriber.onNext(null);
                mEnableNotificationsSubscriber.onCompleted();
                mEnableNotificationsSubscriber = null;
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The bytes are copied on the callback thread before posting, so later notifications
        // cannot change what reaches the defragmenter.
        final byte[] dataClone = characteristic.getValue().clone();
        mMainThreadHandler.post(() -> {
            LOG.debug("Characteristic changed with data: " + Util.byteArrayToHexString(dataClone));
            try {
                mDefragmenter.enqueueFragment(dataClone);
            } catch (FrameInvalidFragmentsException e) {
                LOG.error("Failed to queue fragment from reader", e);
                // No way out of this one!
                close();
            }
        });
    }

    /**
     * mWriting is set before writeCharacteristic so nested queue processing cannot start a second
     * write.
     */
    private void sendPacketToDevice(byte[] toSend, BluetoothGattCharacteristic bluetoothGattCharacteristic, BluetoothGatt gatt) {
        Util.verifyMainThread();
        mWriting = true;
        bluetoothGattCharacteristic.setValue(toSend);
        boolean isWriteSuccessful = gatt.writeCharacteristic(bluetoothGattCharacteristic);
        if (!isWriteSuccessful) {
            LOG.error("Failed to write to a characteristic!");
            // No callback will follow, so the packet goes back to the head of the queue.
            mWriting = false;
            // The packet is put back at the head but nothing reschedules it. It goes out on the
            // next send, sendRaw or write callback.
            mFragmentQueue.addFirst(toSend);
        }
    }
}
