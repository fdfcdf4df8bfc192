package com.mellarel.security.mobileaccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reader parameters of an Aperio lock's advertisement. This SDK reads the lock's manufacturer data
 * as the site's facility id (4 bytes, little-endian); the connect thresholds are the defaults.
 */
final class AperioBluetoothReaderParameters {
    private AperioBluetoothReaderParameters() {}

    /**
     * @param manufacturerData The lock's manufacturer specific data, or null.
     * @param txPower          The advertised transmit power.
     */
    static BluetoothReaderParameters parse(byte[] manufacturerData, short manufacturerId, int txPower) {
        int facilityId = manufacturerData != null && manufacturerData.length >= 4
                ? ByteBuffer.wrap(manufacturerData, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
        return new BluetoothReaderParameters(txPower, facilityId, manufacturerData);
    }
}
