package com.mellarel.security.mobileaccess;

/**
 * An indication of the state of the Mobile Access SDK.
 */
public enum MobileAccessState implements StringValueConvertible {
    /**
     * The device does not support Mobile Access. Either it is running an unsupported OS version, or
     * is missing required hardware features.
     */
    ERROR_DEVICE_NOT_SUPPORTED,
    /**
     * The device does not have a passcode set.
     */
    ERROR_NO_PASSCODE_SET,
    /**
     * There are no Mobile Credentials provisioned for this app instance.
     */
    ERROR_NO_CREDENTIALS,
    /**
     * The device is running a version of Android that is below the minimum supported OS version.
     */
    ERROR_UNSUPPORTED_OS_VERSION,
    /**
     * This device does not support Bluetooth Low Energy.
     */
    ERROR_NO_BLE_FEATURE,
    /**
     * Location services are disabled, which are required for BLE scanning.
     */
    BLE_ERROR_LOCATION_SERVICE_DISABLED,
    /**
     * The app does not have permission to use location services, which is required for BLE
     * scanning.
     */
    BLE_ERROR_NO_LOCATION_PERMISSION,
    /**
     * Bluetooth is turned off on the device.
     */
    BLE_ERROR_DISABLED,
    /**
     * The app does not have the required Bluetooth permissions.
     */
    BLE_ERROR_UNAUTHORIZED,
    /**
     * The device supports NFC, but it is turned off.
     */
    NFC_ERROR_DISABLED,
    /**
     * The device does not support NFC.
     */
    NO_NFC_FEATURE,
    /**
     * One or more credentials require biometrics and there's no biometric data enrolled.
     */
    CREDENTIAL_REQUIRES_BIOMETRICS_ENROLMENT,
    /**
     * One or more credentials require extended background scanning and location services is
     * disabled.
     */
    EXTENDED_BACKGROUND_SCANNING_REQUIRES_LOCATION_SERVICES,
    /**
     * The app does not have permission for background location access.
     */
    BLE_ERROR_NO_BACKGROUND_LOCATION_PERMISSION,
    /**
     * The app does not have permission for Bluetooth scans.
     */
    BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION,
    /**
     * The app does not have permission for Bluetooth connections.
     */
    BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION,

    /**
     * These two warnings share wording with BLE_ERROR_NO_LOCATION_PERMISSION and
     * BLE_ERROR_LOCATION_SERVICE_DISABLED but have their own string values, so no two constants
     * share a stringValue.
     */
    BLE_WARNING_NO_LOCATION_PERMISSION,

    BLE_WARNING_LOCATION_SERVICE_DISABLED;

    /**
     * Maps each state to a fixed camel-case string. Every constant needs its own case with a
     * unique string; a constant added without one falls through to the FatalError below.
     */
    @Override
    public String stringValue() {
        switch (this) {
            // Constants with the ERROR_ prefix drop it in their string, e.g. ERROR_NO_CREDENTIALS
            // gives "noCredentials".
            case ERROR_DEVICE_NOT_SUPPORTED:
                return "deviceNotSupported";

            case ERROR_NO_PASSCODE_SET:
                return "noPasscodeSet";

            case ERROR_NO_CREDENTIALS:
                return "noCredentials";

            case ERROR_UNSUPPORTED_OS_VERSION:
                return "unsupportedOsVersion";

            case ERROR_NO_BLE_FEATURE:
                return "noBleFeature";

            // BLE_ERROR_ constants keep a "ble" prefix but drop "Error", e.g. BLE_ERROR_DISABLED
            // gives "bleDisabled".
            case BLE_ERROR_LOCATION_SERVICE_DISABLED:
                return "bleLocationServiceDisabled";

            case BLE_ERROR_NO_LOCATION_PERMISSION:
                return "bleNoLocationPermission";

            case BLE_ERROR_DISABLED:
                return "bleDisabled";

            case BLE_ERROR_UNAUTHORIZED:
                return "bleUnauthorized";

            case NFC_ERROR_DISABLED:
                return "nfcDisabled";

            case NO_NFC_FEATURE:
                return "noNfcFeature";

            case CREDENTIAL_REQUIRES_BIOMETRICS_ENROLMENT:
                return "credentialRequiresBiometricsEnrolment";

            case EXTENDED_BACKGROUND_SCANNING_REQUIRES_LOCATION_SERVICES:
                return "extendedBackgroundScanningRequiresLocationServices";

            case BLE_ERROR_NO_BACKGROUND_LOCATION_PERMISSION:
                return "bleNoBackgroundLocationPermission";

            case BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION:
                return "bleNoBluetoothScanPermission";

            case BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION:
                return "bleNoBluetoothConnectPermission";

            case BLE_WARNING_NO_LOCATION_PERMISSION:
                return "bleWarningNoLocationPermission";

            case BLE_WARNING_LOCATION_SERVICE_DISABLED:
                return "bleWarningLocationServiceDisabled";
        }

        // Reached only if a constant has no case above; every current constant returns before
        // this.
        throw new FatalError("Impossible value for MobileAccessState enum");
    }
}
