/*
 * Drives Bluetooth LE traffic for tests through Robolectric's shadows. reader() registers a GATT
 * connection interceptor on a device address, so a connection the app opens to that address is
 * wired straight to the SimulatedReader. startAdvertising() adds a reader to a shared list and
 * starts one repeating main-looper task. That task pushes each listed reader's scan result into
 * every active shadow scan whose filters accept it, and posts itself again while the list is
 * non-empty. Delivery happens only as the main looper runs, so tests must idle or advance it.
 */
package com.mellarel.security.mobileaccess;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import accessreader.SimulatedReader;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The air between the phone and the stand-in readers, on Robolectric's Bluetooth shadows: an
 * advertising reader's packet reaches every running scan whose filters it matches, four times a
 * second; a GATT connection to a reader's address reaches the reader.
 */
public final class ReaderAir {
    private static final long ADVERTISING_INTERVAL_MILLISECONDS = 250;

    /**
     * Runs on the main looper, so advertising callbacks reach scans on the same thread as the code
     * under test.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter mAdapter;
    private final List<SimulatedReader> mAdvertising = new ArrayList<>();
    /**
     * One shared Runnable instance, so removeCallbacks in startAdvertising can find and cancel the
     * pending tick; a new lambda each time would not match it.
     */
    private final Runnable mAdvertise = this::advertise;

    public ReaderAir(Context context) {
        mAdapter = context.getSystemService(BluetoothManager.class).getAdapter();
    }

    public SimulatedReader reader(String address, String name, int facilityId) {
        final BluetoothDevice device = mAdapter.getRemoteDevice(address);
        final SimulatedReader reader = new SimulatedReader(device, name, facilityId);
        // The interceptor adds the reader's service, allows notifications on its data
        // characteristic and hands over the GATT callback, all before notifyConnection reports the
        // link.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            shadowGatt.addDiscoverableService(reader.gattService());
            shadowGatt.allowCharacteristicNotification(reader.dataCharacteristic());
            reader.connected(gatt, shadowGatt.getGattCallback());
            shadowGatt.notifyConnection(address);
        });
        return reader;
    }

    public void startAdvertising(SimulatedReader reader) {
        mAdvertising.add(reader);
        // Cancelling the pending tick before posting keeps a single loop running and makes the new
        // reader advertise at once rather than after up to 250 ms.
        mHandler.removeCallbacks(mAdvertise);
        mHandler.post(mAdvertise);
    }

    /**
     * The reader stops getting ticks at once; if it was the last one, the next tick sends nothing
     * and does not post again, which ends the loop.
     */
    void stopAdvertising(SimulatedReader reader) {
        mAdvertising.remove(reader);
    }

    private void advertise() {
        final BluetoothAdapter adapter = mAdapter;
        if (adapter.getBluetoothLeScanner() != null) {
            final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
            // Both loops walk copies, so a scan callback that starts or stops scans or changes the
            // advertising list does not disturb the iteration.
            for (SimulatedReader reader : new ArrayList<>(mAdvertising)) {
                final ScanResult result = reader.advertisement();
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                    if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
        }
        // The loop keeps running even when the adapter gives no scanner, so advertising resumes by
        // itself once one appears.
        if (!mAdvertising.isEmpty()) {
            mHandler.postDelayed(mAdvertise, ADVERTISING_INTERVAL_MILLISECONDS);
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        // No filters means the scan accepts every result; otherwise any single matching filter is
        // enough.
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }
}
