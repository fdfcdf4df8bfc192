/*
 * Mutable record for one reader seen over Bluetooth. The id, service UUID and peripheral are
 * fixed, while path loss, name, RSSI, reader parameters and the last-updated time can be
 * overwritten as new advertisements arrive. The last-updated time starts at the construction time
 * and changes only through setLastUpdatedTime; the other setters do not refresh it. No field is
 * volatile or guarded by a lock.
 */
package com.mellarel.security.mobileaccess;

import java.util.UUID;

/**
 * What the connection manager keeps about a reader in range: the latest values of its
 * advertisements and when the reader list was last told about it.
 */
class PeripheralHandle {
    private double mPathLoss;
    private String mName;
    private final String mId;
    private final UUID mServiceUuid;
    private final BluetoothPeripheral mPeripheral;
    private BluetoothReaderParameters mBluetoothReaderParameters;
    /**
     * The constructor does not set this, so it reads 0 until setRssi is called.
     */
    private int mRssi;
    private long mLastUpdatedTime;

    PeripheralHandle(double pathLoss, String name, String id, UUID serviceUuid, BluetoothPeripheral peripheral,
                     BluetoothReaderParameters bluetoothReaderParameters) {
        mPathLoss = pathLoss;
        mName = name;
        mId = id;
        mServiceUuid = serviceUuid;
        mPeripheral = peripheral;
        mBluetoothReaderParameters = bluetoothReaderParameters;
        // This is wall-clock milliseconds, so a change to the device clock shifts any age computed
        // from this value.
        mLastUpdatedTime = System.currentTimeMillis();
    }

    String getId() {
        return mId;
    }

    String getName() {
        return mName;
    }

    void setName(String name) {
        mName = name;
    }

    double getPathLoss() {
        return mPathLoss;
    }

    void setPathLoss(double pathLoss) {
        mPathLoss = pathLoss;
    }

    int getRssi() {
        return mRssi;
    }

    void setRssi(int rssi) {
        mRssi = rssi;
    }

    UUID getServiceUuid() {
        return mServiceUuid;
    }

    BluetoothPeripheral getPeripheral() {
        return mPeripheral;
    }

    BluetoothReaderParameters getBluetoothReaderParameters() {
        return mBluetoothReaderParameters;
    }

    void setBluetoothReaderParameters(BluetoothReaderParameters bluetoothReaderParameters) {
        mBluetoothReaderParameters = bluetoothReaderParameters;
    }

    long getLastUpdatedTime() {
        return mLastUpdatedTime;
    }

    void setLastUpdatedTime(long lastUpdatedTime) {
        mLastUpdatedTime = lastUpdatedTime;
    }
}
