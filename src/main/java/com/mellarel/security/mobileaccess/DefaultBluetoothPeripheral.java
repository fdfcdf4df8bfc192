/*
 * Wraps an Android BluetoothDevice as the SDK's peripheral, using the device's hardware address
 * both as its id and as its text form.
 */
package com.mellarel.security.mobileaccess;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

class DefaultBluetoothPeripheral implements BluetoothPeripheral {
    private final BluetoothDevice mDevice;

    DefaultBluetoothPeripheral(@NonNull BluetoothDevice device) {
        mDevice = device;
    }

    @Override
    public String getId() {
        return mDevice.getAddress();
    }

    @SuppressLint("MissingPermission")
    @Override
    public String getName() {
        try {
            // Besides the permission case, Android's getName can itself return null, so callers
            // must handle null from either branch.
            return mDevice.getName();
        } catch (SecurityException e) {
            // Without the connect permission the name stays unknown.
            return null;
        }
    }

    @Override
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    @Override
    public String toString() {
        return mDevice.getAddress();
    }
}
