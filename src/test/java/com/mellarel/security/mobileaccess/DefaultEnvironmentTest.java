/*
 * Builds a DefaultEnvironment over Robolectric shadows where Bluetooth LE, the scan, connect and
 * location permissions, the adapter and location all start enabled. Its FIDO service sits on a
 * database with no credentials. It then changes one shadow at a time and reads the reported
 * mobile-access states. Turning the adapter off reaches the environment through the adapter-state
 * broadcast, which emits one change once the main looper idles. Denied permissions show up on the
 * next states query without any broadcast.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.mellarel.security.fidoauthenticators.TitleAndDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultEnvironmentTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void statesReportBluetoothTurnedOffAndMissingBluetoothPermissions() {
        // Every prerequisite starts satisfied, so each later change alone accounts for the states
        // that appear.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        final BluetoothAdapter adapter = mApp.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(mApp.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // Nothing is written to this database, which is why the states include
        // ERROR_NO_CREDENTIALS.
        final File file = new File(mApp.getFilesDir(), "mobileaccess.db");
        final DatabaseOpener opener = new DatabaseOpener() {
            @Override public Database openDatabase() { return new DefaultDatabase(file); }
            @Override public File configuredPath() { return file; }
        };
        final TitleAndDescription.Provider texts = user -> new TitleAndDescription("Site", user);
        final QueryingNfcStatus nfc = new QueryingNfcStatus(mApp);
        final DefaultFidoService fido = new DefaultFidoService(mApp, new DefaultApplicationState(nfc), opener, texts, texts);
        // Cloud and notification states are not asked for here.
        final DefaultEnvironment environment = new DefaultEnvironment(mApp, nfc, fido,
                new DefaultActivityMonitoringService(mApp), null, null, EnumSet.noneOf(SdkFeature.class));
        // Each element is one emission of the whole state collection.
        final List<Collection<MobileAccessState>> changes = new ArrayList<>();
        environment.mobileAccessStatesChanged().subscribe(changes::add);
        changes.clear(); // the FIDO service's availability is kept across tests and replayed at once

        assertTrue(environment.isBluetoothScanningAvailable());
        assertTrue(environment.getMobileAccessStates().contains(MobileAccessState.ERROR_NO_CREDENTIALS));
        assertFalse(environment.getMobileAccessStates().contains(MobileAccessState.BLE_ERROR_DISABLED));

        // Changing the shadow alone is not observed; the broadcast is sent and delivered when the
        // main looper idles.
        shadowOf(adapter).setEnabled(false);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one emission follows the adapter turning off.
        assertEquals(1, changes.size());
        assertTrue(changes.get(0).contains(MobileAccessState.BLE_ERROR_DISABLED));
        assertFalse(environment.isBluetoothScanningAvailable());

        // No broadcast follows these changes; the next query still sees the adapter on and the
        // permissions denied, so states are computed from current conditions.
        shadowOf(adapter).setEnabled(true);
        shadowOf(mApp).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        final Collection<MobileAccessState> states = environment.getMobileAccessStates();
        // The states' text is the failure message, showing what was reported instead.
        assertTrue(states.toString(), states.contains(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION));
        assertTrue(states.toString(), states.contains(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION));
        assertFalse(states.contains(MobileAccessState.BLE_ERROR_DISABLED));
        assertFalse(environment.isBluetoothScanningAvailable());
    }
}
