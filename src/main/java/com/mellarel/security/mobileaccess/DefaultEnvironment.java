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
import com.mellarel.rx.subscriptions.Subscriptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Reads the device's state (Bluetooth, location, NFC, permissions, lock and screen) and the SDK's
 * (credentials, cloud connection, notifications) into the SDK states.
 */
class DefaultEnvironment implements Environment {
    private final Context mContext;
    private final NfcStatus mNfcStatus;
    private final FidoService mFidoService;
    private final ActivityMonitoringService mActivityMonitoringService;
    private final UpdatesService mUpdatesService;
    private final NotificationService mNotificationService;
    private final EnumSet<SdkFeature> mEnabledFeatures;

    DefaultEnvironment(Context context, NfcStatus nfcStatus, FidoService fidoService,
                       ActivityMonitoringService activityMonitoringService, UpdatesService updatesService,
                       NotificationService notificationService, EnumSet<SdkFeature> enabledFeatures) {
        mContext = context.getApplicationContext();
        mNfcStatus = nfcStatus;
        mFidoService = fidoService;
        mActivityMonitoringService = activityMonitoringService;
        mUpdatesService = updatesService;
        mNotificationService = notificationService;
        mEnabledFeatures = enabledFeatures != null ? enabledFeatures : EnumSet.noneOf(SdkFeature.class);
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
        final KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    private boolean isPasscodeSet() {
        final KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    @Override
    public Observable<Collection<SdkFeatureState>> featureStatesChanged() {
        return Observable.merge(
                        mUpdatesService.cloudConnectionErrorStateChanged().map(ignored -> (Object) ignored),
                        mActivityMonitoringService.applicationEnteredForeground().map(ignored -> (Object) ignored))
                .map(ignored -> getFeatureStates())
                .distinctUntilChanged();
    }

    @Override
    public Collection<SdkFeatureState> getFeatureStates() {
        final List<SdkFeatureState> states = new ArrayList<>();
        if (mUpdatesService.hasCloudConnectionError()) {
            states.add(SdkFeatureState.ERROR_CLOUD_CONNECTION_FAILED);
        }
        if (mEnabledFeatures.contains(SdkFeature.NOTIFICATIONS) && !mNotificationService.isNotificationsEnabled()) {
            states.add(SdkFeatureState.ERROR_NOTIFICATIONS_DISABLED);
        }
        return states;
    }

    /**
     * Re-read on every device change that can alter a state: Bluetooth, location and NFC switched,
     * credentials added or removed, and the app coming back (permissions may have changed).
     */
    @Override
    public Observable<Collection<MobileAccessState>> mobileAccessStatesChanged() {
        return Observable.merge(
                        broadcasts(BluetoothAdapter.ACTION_STATE_CHANGED),
                        broadcasts(LocationManager.PROVIDERS_CHANGED_ACTION),
                        broadcasts(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED),
                        mFidoService.credentialAvailabilityChanged().map(ignored -> (Object) ignored),
                        mActivityMonitoringService.applicationEnteredForeground().map(ignored -> (Object) ignored))
                .map(ignored -> getMobileAccessStates())
                .distinctUntilChanged();
    }

    private Observable<Object> broadcasts(String action) {
        return Observable.unsafeCreate(subscriber ->
                subscriber.add(addBroadcastReceiver(action, (context, intent) -> subscriber.onNext(intent))));
    }

    @Override
    public Collection<MobileAccessState> getMobileAccessStates() {
        final List<MobileAccessState> states = new ArrayList<>();
        if (!isDeviceSupported()) {
            states.add(MobileAccessState.ERROR_DEVICE_NOT_SUPPORTED);
        }
        if (!isPasscodeSet()) {
            states.add(MobileAccessState.ERROR_NO_PASSCODE_SET);
        }
        if (!mFidoService.hasCredentials()) {
            states.add(MobileAccessState.ERROR_NO_CREDENTIALS);
        }
        if (!hasBleFeature()) {
            states.add(MobileAccessState.ERROR_NO_BLE_FEATURE);
        } else {
            if (!isBluetoothEnabled()) {
                states.add(MobileAccessState.BLE_ERROR_DISABLED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!isBluetoothScanningPermissionsEnabled()) {
                    states.add(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION);
                }
                if (!isBluetoothConnectPermissionsEnabled()) {
                    states.add(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION);
                }
                // From Android 12 scanning needs no location; without it readers are still found.
                if (!isLocationPermissionsEnabled()) {
                    states.add(MobileAccessState.BLE_WARNING_NO_LOCATION_PERMISSION);
                } else if (!isLocationEnabled()) {
                    states.add(MobileAccessState.BLE_WARNING_LOCATION_SERVICE_DISABLED);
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
        if (!mNfcStatus.isNfcCapable()) {
            states.add(MobileAccessState.NO_NFC_FEATURE);
        } else if (!mNfcStatus.isNfcCapableAndEnabled()) {
            states.add(MobileAccessState.NFC_ERROR_DISABLED);
        }
        return states;
    }

    private boolean hasBleFeature() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && getBluetoothAdapter() != null;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The SDK needs Android 6 (API 23) and Bluetooth LE or NFC.
     */
    @Override
    public boolean isDeviceSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (hasBleFeature() || mNfcStatus.isNfcCapable());
    }

    @Override
    public boolean isBiometricsEnrolled() {
        return BiometricManager.from(mContext).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Override
    public boolean isBluetoothConnectPermissionsEnabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Override
    public boolean isBluetoothEnabled() {
        final BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public boolean isBluetoothScanningPermissionsEnabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(Manifest.permission.BLUETOOTH_SCAN);
    }

    @Override
    public boolean isBluetoothScanningAvailable() {
        if (!hasBleFeature() || !isBluetoothEnabled() || !isBluetoothScanningPermissionsEnabled()) {
            return false;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || (isLocationPermissionsEnabled() && isLocationEnabled());
    }

    @Override
    public boolean isBackgroundBluetoothScanningAvailable() {
        return isBluetoothScanningAvailable() && isBackgroundLocationPermissionsEnabled();
    }

    @Override
    public boolean isLocationPermissionsEnabled() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public boolean isBackgroundLocationPermissionsEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return isLocationPermissionsEnabled();
        }
        return isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Override
    public boolean isLocationEnabled() {
        final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isLocationEnabled();
    }

    @Override
    public boolean isApplicationForeground() {
        return mActivityMonitoringService.hasActiveActivity();
    }

    /**
     * A second factor is asked for in the app's own screen: while the device is locked or the app
     * is not in front, a notification has to bring the user there first.
     */
    @Override
    public boolean needNotificationToLaunchForTwoFactor(ConnectionType connectionType) {
        return isDeviceLocked() || !isApplicationForeground();
    }

    @Override
    public boolean isScreenOn() {
        final PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    @Override
    public Subscription addBroadcastReceiver(String action, Action2<Context, Intent> onReceiveIntent) {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveIntent.call(context, intent);
            }
        };
        // The actions are the system's broadcasts.
        ContextCompat.registerReceiver(mContext, receiver, new IntentFilter(action), ContextCompat.RECEIVER_EXPORTED);
        return Subscriptions.create(() -> mContext.unregisterReceiver(receiver));
    }
}
