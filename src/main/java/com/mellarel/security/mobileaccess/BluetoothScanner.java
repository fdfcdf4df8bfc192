/*
 * Turns Android BLE scanning into an Observable of advertisements, with an adapter for listener
 * callbacks. Each subscription subscribes to environment state changes and fails if scanning
 * becomes unavailable. It then starts a filtered scan with the chosen mode and emits an
 * advertisement per result. Unsubscribing stops the scan and releases the state subscription.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.text.TextUtils;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscription;
import com.mellarel.rx.functions.Action1;
import com.mellarel.rx.subscriptions.Subscriptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BluetoothScanner implements BluetoothAdvertisementScanner
{
    private final static Logger LOG = LoggerFactory.getLogger(BluetoothScanner.class);

    private final BluetoothAdapter mBluetoothAdapter;
    private final Environment mEnvironment;
    private final VendorBluetoothState mVendorBluetoothState;
    private final int[] mRegisteredFacilityIds;

    BluetoothScanner(final Context context,
                     final Environment environment,
                     final VendorBluetoothState vendorBluetoothState,
                     final int[] registeredFacilityIds)
    {
        mEnvironment = environment;
        mVendorBluetoothState = vendorBluetoothState;
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mRegisteredFacilityIds = registeredFacilityIds;
    }

    @Override
    public Subscription scan(final BluetoothScanMode bluetoothScanMode, final BluetoothAdvertisementListener listener)
    {
        // Forwards each advertisement and the error to the listener; the returned Subscription
        // stops the scan.
        return scan(bluetoothScanMode)
            .subscribe(new NextErrorSubscriber<BluetoothAdvertisement>()
            {
                @Override
                public void onError(final Throwable error)
                {
                    listener.onBluetoothAdvertisementError(error);
                }

                @Override
                public void onNext(BluetoothAdvertisement advertisement)
                {
                    listener.onBluetoothAdvertisement(advertisement);
                }
            });
    }

    public Observable<BluetoothAdvertisement> scan(final BluetoothScanMode bluetoothScanMode)
    {
        // Screen-on mode does no scanning here: the observable emits nothing and never ends.
        if (bluetoothScanMode.equals(BluetoothScanMode.BACKGROUND_SCREEN_ON)) {
            return Observable.never();
        }

        // Checked once before starting; later changes are caught by the state subscription below.
        if (!mEnvironment.isBluetoothScanningAvailable()) {
            return Observable.error(new BluetoothScannerException("Unable to start scanning due to BLE scanning being unavailable"));
        }

        return startScanForLollipopAndAbove(bluetoothScanMode);
    }

    private Observable<BluetoothAdvertisement> startScanForLollipopAndAbove(final BluetoothScanMode bluetoothScanMode)
    {
        return Observable.unsafeCreate(
                subscriber -> {
                    // The state subscription is made before the scan starts, so it must be
                    // released on every exit path below.
                    final Subscription subscription = mEnvironment.mobileAccessStatesChanged()
                        .subscribe(new Action1<Collection<MobileAccessState>>()
                        {
                            @Override
                            public void call(Collection<MobileAccessState> states)
                            {
                               if (!mEnvironment.isBluetoothScanningAvailable()) {

                                   // Joins the state names into the error message, for example "A,
                                   // B".
                                   final List<String> stateNames = new ArrayList<>(states.size());
                                   for (MobileAccessState state : states) {
                                       stateNames.add(state.name());
                                   }
                                   final String combinedStates = TextUtils.join(", ", stateNames);
                                   subscriber.onError(new BluetoothScannerException("Bluetooth became unavailable (states: " + combinedStates + ")"));
                               }

                            }
                    });

                    final ScanCallback callback = new ScanCallback()
                    {
                        @Override
                        public void onScanResult(int callbackType, final ScanResult result)
                        {
                            // Every result gives a new peripheral and advertisement; repeated
                            // results from one device are not merged.
                            final BluetoothPeripheral peripheral = new DefaultBluetoothPeripheral(result.getDevice());

                            // Sensitivity 0 is passed, so path loss is computed without an
                            // adjustment.
                            final BluetoothAdvertisement advertisement = new BluetoothAdvertisement(peripheral, result, 0);
                            subscriber.onNext(advertisement);
                        }

                        @Override
                        public void onScanFailed(final int errorCode)
                        {
                            subscriber.onError(new BluetoothScannerException("Scan failed with error (code: " + errorCode + ")"));
                        }
                    };

                    final List<ScanFilter> filters = VendorBluetoothService.getScanFilters(mVendorBluetoothState, mRegisteredFacilityIds);
                    // The enum's value is used directly as the ScanSettings scan mode.
                    final ScanSettings settings = new ScanSettings.Builder().setScanMode(bluetoothScanMode.getValue()).build();

                    final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                    // No teardown has been registered yet, so the state subscription is released
                    // here before the error is reported.
                    if (scanner == null) {
                        subscription.unsubscribe();
                        subscriber.onError(new BluetoothScannerException("Unable to start scanning due to BLE scanner being unavailable"));
                        return;
                    }

                    LOG.info("Scanning started");
                    try {
                        // If startScan throws, the state subscription is released and the
                        // exception is thrown on to the subscriber's caller.
                        scanner.startScan(filters, settings, callback);
                    } catch (RuntimeException e) {
                        subscription.unsubscribe();
                        throw e;
                    }

                    // Registered only after the scan has started; the scan is stopped with the
                    // same callback instance that started it.
                    subscriber.add(Subscriptions.create(
                            () -> {
                                // The scanner is fetched again because it can be null once
                                // Bluetooth is off; in that case stopScan is skipped.
                                if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                                    LOG.info("Scanning stopped");
                                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
                                }

                                // The state subscription is always released, even when stopScan is
                                // skipped.
                                subscription.unsubscribe();
                            }
                    ));
                }
        );
    }
}
