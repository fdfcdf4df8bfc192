package com.mellarel.security.mobileaccess;

/**
 * The stages of a reader connection, as broadcast to connection state listeners.
 */
public enum ReaderConnectionState {
    INITIALISING,
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
