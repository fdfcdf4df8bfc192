package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.os.Parcelable;

import com.mellarel.rx.functions.Action5;

/**
 * Told of each reader connection's state, with the reason it was made and, when it ended, its
 * result or error.
 */
interface ConnectionStateListener extends Action5<Context, Reader, ConnectReason, ReaderConnectionState, Parcelable> {
}
