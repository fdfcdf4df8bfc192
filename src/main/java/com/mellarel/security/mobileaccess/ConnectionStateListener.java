package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.os.Parcelable;

import com.mellarel.rx.functions.Action5;

/**
 * Receives the connection state broadcasts: the reader, why it was connected, its state and, once
 * disconnected, the result or the error.
 */
interface ConnectionStateListener extends Action5<Context, Reader, ConnectReason, ReaderConnectionState, Parcelable> {
}
