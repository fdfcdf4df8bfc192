package com.mellarel.security.mobileaccess;

import java.util.UUID;

/**
 * What the connection manager knows of a reader in range, refreshed by each of its advertisements.
 */
class PeripheralHandle {
    private final String mId;
    private final UUID mServiceUuid;
    private final BluetoothPeripheral mPeripheral;
    private double mPathLoss;
    private String mName;
    private int mRssi;
    private BluetoothReaderParameters mReaderParameters;
    private long mLastUpdatedTime;

    PeripheralHandle(double pathLoss, String name, String id, UUID serviceUuid, BluetoothPeripheral peripheral,
                     BluetoothReaderParameters readerParameters) {
        mPathLoss = pathLoss;
        mName = name;
        mId = id;
        mServiceUuid = serviceUuid;
        mPeripheral = peripheral;
        mReaderParameters = readerParameters;
        mLastUpdatedTime = System.currentTimeMillis();
    }

    String getId() {
        return mId;
    }

    UUID getServiceUuid() {
        return mServiceUuid;
    }

    BluetoothPeripheral getPeripheral() {
        return mPeripheral;
    }

    double getPathLoss() {
        return mPathLoss;
    }

    void setPathLoss(double pathLoss) {
        mPathLoss = pathLoss;
    }

    String getName() {
        return mName;
    }

    void setName(String name) {
        mName = name;
    }

    int getRssi() {
        return mRssi;
    }

    void setRssi(int rssi) {
        mRssi = rssi;
    }

    BluetoothReaderParameters getBluetoothReaderParameters() {
        return mReaderParameters;
    }

    void setBluetoothReaderParameters(BluetoothReaderParameters readerParameters) {
        mReaderParameters = readerParameters;
    }

    long getLastUpdatedTime() {
        return mLastUpdatedTime;
    }

    void setLastUpdatedTime(long lastUpdatedTime) {
        mLastUpdatedTime = lastUpdatedTime;
    }
}
