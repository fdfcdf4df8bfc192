package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.content.Intent;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscription;
import com.mellarel.rx.functions.Action2;

import java.util.Collection;

/**
 * Device, permission and UI state that the SDK reads. NFC state comes through NfcStatus.
 */
interface Environment extends NfcStatus {
    boolean isDeviceLocked();

    /**
     * Emits the whole feature state collection when it changes; getFeatureStates returns the
     * current collection.
     */
    Observable<Collection<SdkFeatureState>> featureStatesChanged();
    Collection<SdkFeatureState> getFeatureStates();

    /**
     * Emits the whole mobile access state collection when it changes; getMobileAccessStates
     * returns the current collection.
     */
    Observable<Collection<MobileAccessState>> mobileAccessStatesChanged();
    Collection<MobileAccessState> getMobileAccessStates();

    boolean isDeviceSupported();
    boolean isBiometricsEnrolled();
    boolean isBluetoothConnectPermissionsEnabled();
    boolean isBluetoothEnabled();
    boolean isBluetoothScanningPermissionsEnabled();
    boolean isBluetoothScanningAvailable();
    boolean isBackgroundBluetoothScanningAvailable();

    /**
     * Determines if the user has enabled the location permission(s) required by
     * the SDK to use location services.
     *
     * @return {@code true} if the required location permissions are enabled. {@code false} otherwise.
     */
    boolean isLocationPermissionsEnabled();

    /**
     * Determines if the user has enabled the background location permission
     * required by the SDK.
     *
     * @return {@code true} if background location permission is enabled. {@code false} otherwise.
     */
    boolean isBackgroundLocationPermissionsEnabled();

    /**
     * Determines if the user has a functioning device location service enabled.
     *
     * @return {@code true} if location is currently enabled.
     */
    boolean isLocationEnabled();

    /**
     * Returns true if this application is visible in the UI.
     *
     * @return {@code true} if this is a visible application. {@code false} otherwise.
     */
    boolean isApplicationForeground();

    /**
     * Determines if the connection type should be launched with a notification for the two factor authentication.
     *
     * @param connectionType The connection type that's being launched with.
     * @return {@code true} if the launched notification should be used for the two factor authentication. {@code false} otherwise.
     */
    boolean needNotificationToLaunchForTwoFactor(ConnectionType connectionType);

    /**
     * Checks if the device screen is on.
     */
    boolean isScreenOn();

    /**
     * Runs the callback for broadcasts with the given action. The returned Subscription is the
     * handle for ending that registration.
     */
    Subscription addBroadcastReceiver(String action, Action2<Context, Intent> onReceiveIntent);
}
