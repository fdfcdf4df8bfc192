package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

/**
 * Generic connection interface describing just the method(s) required to identify a connection.
 */
interface GenericConnection {

    /**
     * Values published by getStateChanges. Connecting and Disconnecting are the in-between states
     * on the way to Connected and to Disconnected.
     */
    enum State {
        Disconnected,
        Connecting,
        Connected,
        Disconnecting
    }

    /**
     * Get the device Id.
     *
     * @return device Id
     */
    String getDeviceId();

    /**
     * Get the associated connection data.
     *
     * @return connection info
     */
    AssociatedConnectionData getAssociatedConnectionData();

    /**
     * Gets the observable that publishes updates to the connection state.
     *
     * @return observable of connection states
     */
    Observable<State> getStateChanges();

    /**
     * Gets the observable that publishes data that has been received from the connection.
     *
     * @return observable of received data
     */
    Observable<byte[]> data();

    /**
     * Requests to send data to the connected peripheral.
     *
     * @param data data to be sent
     */
    void send(final byte[] data);

    /**
     * Requests closing the connection.
     */
    void close();
}
