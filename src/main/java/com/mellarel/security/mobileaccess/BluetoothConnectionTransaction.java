/*
 * Pairs a peripheral handle with the authentication request it serves. getConnectReason forwards
 * to the request, so it throws if the request is null.
 */
package com.mellarel.security.mobileaccess;

/**
 * One connection attempt: the reader's handle and the request it serves.
 */
class BluetoothConnectionTransaction {
    private final PeripheralHandle mHandle;
    private final AuthenticationRequest mRequest;

    BluetoothConnectionTransaction(PeripheralHandle handle, AuthenticationRequest request) {
        mHandle = handle;
        mRequest = request;
    }

    PeripheralHandle getHandle() {
        return mHandle;
    }

    AuthenticationRequest getRequest() {
        return mRequest;
    }

    ConnectReason getConnectReason() {
        return mRequest.getConnectReason();
    }
}
