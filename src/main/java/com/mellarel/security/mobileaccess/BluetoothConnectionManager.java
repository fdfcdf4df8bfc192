/*
 * Contract for connecting to a device by address with an authentication request, enabling and
 * disabling, disposing, and setting background scan mode and sensitivity.
 */
package com.mellarel.security.mobileaccess;

interface BluetoothConnectionManager
{
    void connectToDevice(String address, AuthenticationRequest authenticationRequest) throws ReaderConnectionError;

    void enable();

    void disable();

    void dispose();

    BluetoothScanMode getBluetoothBackgroundScanMode();

    void setBluetoothBackgroundScanMode(final BluetoothScanMode scanMode);

    void setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity sensitivity);
}
