package com.mellarel.security.mobileaccess;

import android.bluetooth.le.ScanSettings;

/**
 * Bluetooth LE scan modes used by the MobileAccess library.
 */
public enum BluetoothScanMode implements StringValueConvertible
{
    /**
     * Opportunistic scanning in the background.
     */
    BACKGROUND_OPPORTUNISTIC(ScanSettings.SCAN_MODE_OPPORTUNISTIC),

    /**
     * Perform Bluetooth LE scan in low power mode in the background.
     */
    BACKGROUND_LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),

    /**
     * Perform Bluetooth LE scan in a balanced power mode in the background.
     */
    BACKGROUND_BALANCED(ScanSettings.SCAN_MODE_BALANCED),

    /**
     * Scan using highest duty cycle in the background.
     */
    BACKGROUND_LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY),

    /**
     * Background mode that does not require the background service.
     */
    BACKGROUND_SCREEN_ON(3),

    /**
     * Scan only while the app is in the foreground.
     */
    FOREGROUND_ONLY(4);

    /**
     * For the scanning modes this holds a ScanSettings scan mode. The values 3 and 4 lie outside
     * the ScanSettings range of -1 to 2, so from() stays unambiguous.
     */
    private final int mValue;

    BluetoothScanMode(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    /**
     * Returns null for a value that matches no constant.
     */
    public static BluetoothScanMode from(int scanModeValue)
    {
        for (BluetoothScanMode bluetoothScanMode : BluetoothScanMode.values()) {
            if (bluetoothScanMode.getValue() == scanModeValue) {
                return bluetoothScanMode;
            }
        }

        return null;
    }

    public boolean isBackgroundMode()
    {
        // Every mode except FOREGROUND_ONLY counts as background, including BACKGROUND_SCREEN_ON.
        return this != FOREGROUND_ONLY;
    }

    public boolean isForegroundMode()
    {
        return !isBackgroundMode();
    }

    public boolean isBackgroundServiceRequired()
    {
        // BACKGROUND_SCREEN_ON is a background mode yet needs no service. BluetoothScanner returns
        // a never-emitting scan for it.
        return this != FOREGROUND_ONLY && this != BACKGROUND_SCREEN_ON;
    }

    @Override
    public String stringValue()
    {
        switch (this) {
            case BACKGROUND_OPPORTUNISTIC:
                return "backgroundOpportunistic";
            case BACKGROUND_LOW_POWER:
                return "backgroundLowPower";
            case BACKGROUND_BALANCED:
                return "backgroundBalanced";
            case BACKGROUND_LOW_LATENCY:
                return "backgroundLowLatency";
            case BACKGROUND_SCREEN_ON:
                return "backgroundScreenOn";
            case FOREGROUND_ONLY:
                return "foregroundOnly";
            default:
                // Reached only if a constant is added without a matching case here.
                throw new IllegalStateException("Unknown BluetoothScanMode");
        }
    }
}
