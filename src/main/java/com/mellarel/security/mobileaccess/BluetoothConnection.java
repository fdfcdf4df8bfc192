/*
 * Contract for a BLE link to one peripheral: connect, observe State changes, enable notifications,
 * send raw bytes, and close.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

interface BluetoothConnection extends GenericConnection
{
    enum State
    {
        Disconnected,
        Connecting,
        ConnectedDiscoveringServices,
        ConnectedEnablingNotifications,
        Connected,
        Disconnecting
    }

    void connect();

    Observable<State> getBluetoothStateChanges();

    BluetoothPeripheral getPeripheral();

    State getState();

    Observable<Void> enableNotifications();

    void sendRaw(byte[] data);

    @Override
    void close();
}
