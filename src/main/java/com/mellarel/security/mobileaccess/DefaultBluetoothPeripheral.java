package com.mellarel.security.mobileaccess;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

class DefaultBluetoothPeripheral implements BluetoothPeripheral {
    private final BluetoothDevice mDevice;

    DefaultBluetoothPeripheral(BluetoothDevice device) {
        mDevice = device;
    }

    @Override
    public String getId() {
        return mDevice.getAddress();
    }

    @SuppressLint("MissingPermission")
    @Override
    public String getName() {
        return mDevice.getName();
    }

    @Override
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    @Override
    public String toString() {
        return getId();
    }
}
