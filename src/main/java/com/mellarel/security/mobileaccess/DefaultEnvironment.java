/*
 * Answers questions about the device's readiness for reader access by querying platform services
 * (Bluetooth, location, NFC, keyguard, power, biometrics, permissions) on each call, with nothing
 * cached. getMobileAccessStates and getFeatureStates turn those checks into lists of error states,
 * where an empty list means nothing blocks that area. mobileAccessStatesChanged rebuilds the list
 * from the live checks whenever one of its three trigger sources fires and drops unchanged
 * results. The constructor registers the broadcast receivers that feed the device-change subject,
 * so that stream is live from construction onward.
 */
package com.mellarel.security.mobileaccess;

import android.Manifest;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.PowerManager;

import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscription;
import com.mellarel.rx.functions.Action2;
import com.mellarel.rx.subjects.PublishSubject;
import com.mellarel.rx.subscriptions.Subscriptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * The device's state as the SDK needs it, read from the platform when asked. The SDK states are
 * recomputed when Bluetooth, location or NFC change, when credentials come or go, and when the
 * app comes to the foreground (permissions may have changed meanwhile).
 */
class DefaultEnvironment implements Environment {
    private final Context mContext;
    private final NfcStatus mNfcStatus;
    private final FidoService mFidoService;
    private final ActivityMonitoringService mActivityMonitoringService;
    private final UpdatesService mUpdatesService;
    private final NotificationService mNotificationService;
    private final EnumSet<SdkFeature> mEnabledFeatures;
    /**
     * Every broadcast intent from the constructor's receivers lands here. As a publish subject it
     * gives a subscriber only broadcasts received after it subscribes, and downstream code ignores
     * the intent itself.
     */
    private final PublishSubject<Object> mDeviceChanges = PublishSubject.create();

    DefaultEnvironment(Context context, NfcStatus nfcStatus, FidoService fidoService,
                       ActivityMonitoringService activityMonitoringService, UpdatesService updatesService,
                       NotificationService notificationService, EnumSet<SdkFeature> enabledFeatures) {
        // Keeping the application context ties the receivers and service lookups to the process
        // rather than to whichever activity or service built this object.
        mContext = context.getApplicationContext();
        mNfcStatus = nfcStatus;
        mFidoService = fidoService;
        mActivityMonitoringService = activityMonitoringService;
        mUpdatesService = updatesService;
        mNotificationService = notificationService;
        mEnabledFeatures = enabledFeatures;
        // Registers one receiver per action, each forwarding its intent into mDeviceChanges.
        for (String action : new String[]{BluetoothAdapter.ACTION_STATE_CHANGED, LocationManager.PROVIDERS_CHANGED_ACTION,
                NfcAdapter.ACTION_ADAPTER_STATE_CHANGED}) {
            addBroadcastReceiver(action, (c, intent) -> mDeviceChanges.onNext(intent));
        }
    }

    @Override
    public boolean isNfcCapable() {
        return mNfcStatus.isNfcCapable();
    }

    @Override
    public boolean isNfcCapableAndEnabled() {
        return mNfcStatus.isNfcCapableAndEnabled();
    }

    @Override
    public boolean isDeviceLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    @Override
    public Observable<Collection<SdkFeatureState>> featureStatesChanged() {
        // Only changes of the cloud connection error flag trigger a new list. The flag value is
        // discarded and both checks run afresh, so the notification setting is re-read at that
        // moment too.
        return mUpdatesService.cloudConnectionErrorStateChanged().map(ignored -> getFeatureStates());
    }

    @Override
    public Collection<SdkFeatureState> getFeatureStates() {
        // Example: with NOTIFICATIONS enabled, notifications switched off and a cloud error
        // present, the list is [ERROR_CLOUD_CONNECTION_FAILED, ERROR_NOTIFICATIONS_DISABLED], in
        // that order.
        List<SdkFeatureState> states = new ArrayList<>();
        if (mUpdatesService.hasCloudConnectionError()) {
            states.add(SdkFeatureState.ERROR_CLOUD_CONNECTION_FAILED);
        }
        // Disabled notifications count as an error only when the SDK was set up with the
        // NOTIFICATIONS feature.
        if (mEnabledFeatures.contains(SdkFeature.NOTIFICATIONS) && !mNotificationService.isNotificationsEnabled()) {
            states.add(SdkFeatureState.ERROR_NOTIFICATIONS_DISABLED);
        }
        return states;
    }

    @Override
    public Observable<Collection<MobileAccessState>> mobileAccessStatesChanged() {
        // Any of the three sources triggers a full recomputation. distinctUntilChanged compares
        // the lists element by element, and the states are always added in the same order, so a
        // broadcast that leaves every state as before emits nothing.
        return Observable.merge(mDeviceChanges, mFidoService.credentialAvailabilityChanged(),
                        mActivityMonitoringService.applicationEnteredForeground())
                .map(ignored -> getMobileAccessStates())
                .distinctUntilChanged();
    }

    @Override
    public Collection<MobileAccessState> getMobileAccessStates() {
        // States accumulate independently, so several can appear at once. Example: a
        // pre-Android-12 device with Bluetooth LE switched off, location off and no NFC hardware,
        // with credentials and location permission, gives [BLE_ERROR_DISABLED,
        // BLE_ERROR_LOCATION_SERVICE_DISABLED, NO_NFC_FEATURE].
        List<MobileAccessState> states = new ArrayList<>();
        if (!isDeviceSupported()) {
            states.add(MobileAccessState.ERROR_DEVICE_NOT_SUPPORTED);
        }
        if (!mFidoService.hasCredentials()) {
            states.add(MobileAccessState.ERROR_NO_CREDENTIALS);
        }
        // Without the Bluetooth LE feature, the Bluetooth-specific checks below are skipped and
        // only ERROR_NO_BLE_FEATURE is reported for Bluetooth.
        if (!hasBluetoothLe()) {
            states.add(MobileAccessState.ERROR_NO_BLE_FEATURE);
        } else {
            if (!isBluetoothEnabled()) {
                states.add(MobileAccessState.BLE_ERROR_DISABLED);
            }
            // From Android 12 (API S), Bluetooth scanning and connecting have their own runtime
            // permissions. Before that, scanning needed location permission and the location
            // service switched on, so each branch reports what applies to the running version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!granted(Manifest.permission.BLUETOOTH_SCAN)) {
                    states.add(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION);
                }
                if (!granted(Manifest.permission.BLUETOOTH_CONNECT)) {
                    states.add(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION);
                }
            } else {
                if (!isLocationPermissionsEnabled()) {
                    states.add(MobileAccessState.BLE_ERROR_NO_LOCATION_PERMISSION);
                }
                if (!isLocationEnabled()) {
                    states.add(MobileAccessState.BLE_ERROR_LOCATION_SERVICE_DISABLED);
                }
            }
        }
        // NFC yields at most one state. Missing hardware takes precedence, and the enabled check
        // runs only when the hardware exists.
        if (!mNfcStatus.isNfcCapable()) {
            states.add(MobileAccessState.NO_NFC_FEATURE);
        } else if (!mNfcStatus.isNfcCapableAndEnabled()) {
            states.add(MobileAccessState.NFC_ERROR_DISABLED);
        }
        return states;
    }

    /** A device that can reach readers at all: by Bluetooth LE or by NFC. */
    @Override
    public boolean isDeviceSupported() {
        return hasBluetoothLe() || mNfcStatus.isNfcCapable();
    }

    @Override
    public boolean isBiometricsEnrolled() {
        // BIOMETRIC_WEAK accepts any biometric class. Any result other than BIOMETRIC_SUCCESS,
        // such as none enrolled or no hardware, gives false.
        return BiometricManager.from(mContext).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Override
    public boolean isBluetoothConnectPermissionsEnabled() {
        // Before Android 12 there is no BLUETOOTH_CONNECT permission, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Override
    public boolean isBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service or adapter counts as disabled.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public boolean isBluetoothScanningPermissionsEnabled() {
        // Before Android 12, scanning depends on location permission instead of BLUETOOTH_SCAN.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? granted(Manifest.permission.BLUETOOTH_SCAN) : isLocationPermissionsEnabled();
    }

    @Override
    public boolean isBluetoothScanningAvailable() {
        // All conditions must hold. The location-service requirement applies only below Android
        // 12, matching the branch in getMobileAccessStates.
        return hasBluetoothLe() && isBluetoothEnabled() && isBluetoothScanningPermissionsEnabled()
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || isLocationEnabled());
    }

    @Override
    public boolean isBackgroundBluetoothScanningAvailable() {
        // Below Android 12, background scanning additionally needs background location access.
        return isBluetoothScanningAvailable()
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || isBackgroundLocationPermissionsEnabled());
    }

    @Override
    public boolean isLocationPermissionsEnabled() {
        // Either fine or coarse location is enough.
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public boolean isBackgroundLocationPermissionsEnabled() {
        // Before Android 10 (Q) there is no separate background location permission, so ordinary
        // location permission suffices.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? isLocationPermissionsEnabled() : granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Override
    public boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as switched off.
        return manager != null && manager.isLocationEnabled();
    }

    @Override
    public boolean isApplicationForeground() {
        return mActivityMonitoringService.hasActiveActivity();
    }

    /**
     * A second factor needs the user at an activity; from the background that takes a notification.
     */
    @Override
    public boolean needNotificationToLaunchForTwoFactor(ConnectionType connectionType) {
        return !isApplicationForeground();
    }

    @Override
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // isInteractive reports whether the device is ready for user interaction. A missing power
        // service counts as screen off.
        return powerManager != null && powerManager.isInteractive();
    }

    @Override
    public Subscription addBroadcastReceiver(String action, Action2<Context, Intent> onReceiveIntent) {
        // Each call wraps the callback in its own receiver instance, so the returned subscription
        // can unregister exactly that one.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveIntent.call(context, intent);
            }
        };
        // Registered as exported, so broadcasts sent from outside the app can reach it as well as
        // the system broadcasts used in the constructor.
        ContextCompat.registerReceiver(mContext, receiver, new IntentFilter(action), ContextCompat.RECEIVER_EXPORTED);
        // Unsubscribing unregisters the receiver from the same application context it was
        // registered on.
        return Subscriptions.create(() -> mContext.unregisterReceiver(receiver));
    }

    private boolean hasBluetoothLe() {
        // Checks the hardware feature only. It says nothing about whether Bluetooth is switched
        // on.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private boolean granted(String permission) {
        // A permission that was denied and one that was never requested both count as not granted.
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
