/*
 * Scans for reader advertisements and opens a connection to a chosen peripheral. scan builds a new
 * BluetoothScanner on each call, stamps each advertisement with the current sensitivity, and drops
 * those rejected by VendorBluetoothService.filterAdvertisement, which also receives the current
 * deny list. connectTo returns an observable that, once subscribed, creates the connection on the
 * main thread and emits only when that connection reports Connected. Sensitivity and deny-list
 * changes also reach scans already running, because both are read for each advertisement.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.os.Handler;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultBluetoothService implements BluetoothService {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultBluetoothService.class);

    private final Environment mEnvironment;
    private final VendorBluetoothState mVendorBluetoothState;
    private final Context mContext;
    /**
     * Defaults to NORMAL and is read again for every advertisement a scan emits.
     */
    private BluetoothConnectionSensitivity mBluetoothConnectionSensitivity = BluetoothConnectionSensitivity.NORMAL;
    /**
     * Holds device ids that the scan filter receives through getCurrentDenyList on every
     * advertisement.
     */
    AutoConnectReaderDenyList mAutoConnectReaderDenyList = new AutoConnectReaderDenyList();

    DefaultBluetoothService(Context context, Environment environment, VendorBluetoothState vendorBluetoothState) {
        mContext = context;
        mEnvironment = environment;
        mVendorBluetoothState = vendorBluetoothState;
    }

    @Override
    public void setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity bluetoothConnectionSensitivity) {
        mBluetoothConnectionSensitivity = bluetoothConnectionSensitivity;
    }

    @Override
    public Observable<BluetoothAdvertisement> scan(int[] serviceCodeFilters, BluetoothScanMode bluetoothScanMode) {
        // FOREGROUND_ONLY is replaced before the scanner is built, so the scanner never receives
        // it from this method.
        if (bluetoothScanMode == BluetoothScanMode.FOREGROUND_ONLY) {
            bluetoothScanMode = BluetoothScanMode.BACKGROUND_LOW_LATENCY;
        }
        final BluetoothScanner scanner = new BluetoothScanner(
                mContext,
                mEnvironment,
                mVendorBluetoothState,
                serviceCodeFilters);

        return scanner.scan(bluetoothScanMode)
                .doOnNext(a -> a.setSensitivity(mBluetoothConnectionSensitivity.getValue()))
                .filter(a -> VendorBluetoothService.filterAdvertisement(
                        mEnvironment,
                        a,
                        mVendorBluetoothState,
                        serviceCodeFilters,
                        mAutoConnectReaderDenyList.getCurrentDenyList()));
    }

    @Override
    public Observable<BluetoothConnection> connectTo(PeripheralHandle peripheralHandle, BluetoothAssociatedConnectionData associatedConnectionData) {
        return Observable.unsafeCreate(subscriber -> {
            final Handler handler = new Handler(mContext.getMainLooper());

            handler.post(() -> {
                LOG.debug("Connecting to '{}'", peripheralHandle.getName());
                final BluetoothConnection connection = VendorBluetoothService.getConnection(
                        mContext,
                        peripheralHandle.getPeripheral(),
                        associatedConnectionData);
                // The state subscription is made before connect() is called, so a Connected or
                // Disconnected report cannot be emitted before anyone listens.
                final Subscription subscription = connection.getBluetoothStateChanges()
                        .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                        .subscribe(s -> {
                            // Only the Connected and Disconnected states end the wait. Because the
                            // connection's own early-failure retries do not report Disconnected,
                            // the subscriber keeps waiting through them.
                            if (s == BluetoothConnection.State.Connected) {
                                subscriber.onNext(connection);
                                subscriber.onCompleted();
                            } else if (s == BluetoothConnection.State.Disconnected) {
                                subscriber.onError(new BluetoothError("disconnected"));
                            }
                        });
                // Tying the state subscription to the subscriber stops the listening on
                // unsubscribe, but that does not close the connection.
                subscriber.add(subscription);
                connection.connect();
            });
        });
    }

    @Override
    public void addReaderIdToAutoConnectDenyList(String deviceId) {
        // Because the deny list is read per advertisement, an id added here is filtered out of
        // scans already in progress as well.
        mAutoConnectReaderDenyList.addReader(deviceId);
    }
}
