package com.mellarel.security.mobileaccess;

import java.util.UUID;

final class BleUtils {

    /**
     * The Client Characteristic Configuration descriptor (0x2902), written to turn notifications on and off.
     */
    static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BleUtils() {}

    /**
     * Path loss in dB: advertised transmit power minus received signal strength, less the
     * sensitivity adjustment. A negative (lower) sensitivity raises the path loss, so a reader
     * has to be nearer to come within a given threshold.
     */
    static double calculatePathLossAdjustedByDBm(int txPower, int rssi, double sensitivity) {
        return txPower - rssi - sensitivity;
    }
}
