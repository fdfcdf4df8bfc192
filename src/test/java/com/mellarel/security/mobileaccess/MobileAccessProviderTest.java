/*
 * Checks MobileAccessProvider.configure on a plain Application: the configured SDK becomes the
 * provider's instance, starts without credentials, and starts or stops a BLE scan as scanning is
 * switched. The first test depends only on what SdkTestSupport's constructor sets up. The second
 * reuses SilentAuthenticatorTest's setUp and puts Robolectric's Bluetooth and location state where
 * a scan can run, then counts the scanner's active scans after each switch.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest;
import java.util.EnumSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // not the app's, whose start-up configures the SDK itself
public class MobileAccessProviderTest {

    @Test
    public void configuredSdkStartsWithoutCredentials() throws Exception {
        // Built only for what its constructor prepares; the instance itself is not used.
        new SdkTestSupport();
        Application app = RuntimeEnvironment.getApplication();
        MobileAccess sdk = MobileAccessProvider.configure(app, null, null, EnumSet.of(SdkFeature.SALTO),
                CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED, null);
        assertSame(sdk, MobileAccessProvider.getInstance());
        sdk.setScanning(true);
        // With scanning on and no credential stored, the state set reports ERROR_NO_CREDENTIALS.
        assertTrue(sdk.getMobileAccessStates().contains(MobileAccessState.ERROR_NO_CREDENTIALS));
        assertTrue(sdk.getMobileCredentials().isEmpty());
    }

    @Test
    public void configuredSdkScansOnceAsked() {
        // Only the setup this performs is needed; the test object is discarded.
        new SilentAuthenticatorTest().setUp();
        final Application app = RuntimeEnvironment.getApplication();
        // BLE support, the scan, connect and fine-location permissions, an enabled adapter and
        // location services together make up the device state for scanning.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);

        final MobileAccess sdk = MobileAccessProvider.configure(app, null, null, null,
                CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED, null);
        // Taking an activity to its resumed state brings the app to the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        // Coming to the foreground starts a scan even before scanning is asked for; turning it off stops it.
        sdk.setScanning(false);
        // Draining the looper lets queued start and stop work run before the scans are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        sdk.setScanning(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one active scan after scanning is switched back on.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }
}
