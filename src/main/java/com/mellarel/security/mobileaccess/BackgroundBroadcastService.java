/*
 * Declares a broadcast channel for connection and reader events. Each broadcast method has a
 * matching add…Listener method that takes an action, receives the Context with the event arguments
 * and returns a Subscription. The string constants are intent action names and extra keys, and the
 * connection manager state is sent as one of the three VALUE_ strings.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.os.Parcelable;

import com.mellarel.rx.Subscription;
import com.mellarel.rx.functions.Action2;
import com.mellarel.rx.functions.Action5;

interface BackgroundBroadcastService {

    String INTENT_CONNECTION_MANAGER = "com.mellarel.broadcast.INTENT_CONNECTION_MANAGER";
    String INTENT_CONNECTION_INFORMATION = "com.mellarel.broadcast.INTENT_CONNECTION_INFORMATION";
    String INTENT_ADVERTISEMENT_INFORMATION = "com.mellarel.broadcast.INTENT_ADVERTISEMENT_INFORMATION";
    String INTENT_READER_UNAVAILABLE = "com.mellarel.broadcast.INTENT_READER_UNAVAILABLE";

    /**
     * These action values use paused and resumed wording unlike their constant names; senders and
     * listeners must refer to the same constant.
     */
    String INTENT_NFC_RETURN_TO_READER_REQUIRED = "com.mellarel.broadcast.INTENT_NFC_SESSION_PAUSED";
    String INTENT_NFC_RETURNED_TO_READER = "com.mellarel.broadcast.INTENT_NFC_SESSION_RESUMED";

    /**
     * Extra that carries one of the VALUE_CONNECTION_MANAGER_STATE_ strings below.
     */
    String KEY_CONNECTION_MANAGER_STATE = "com.mellarel.broadcast.KEY_CONNECTION_MANAGER_STATE";
    String VALUE_CONNECTION_MANAGER_STATE_ENABLED = "ENABLED";
    String VALUE_CONNECTION_MANAGER_STATE_DISABLED = "DISABLED";
    String VALUE_CONNECTION_MANAGER_STATE_SCAN_FAILED = "SCAN_FAILED";

    /**
     * The value text of some of these keys differs from the constant names, REQUEST for reason and
     * ID for reader, so look them up by constant.
     */
    String KEY_CONNECTION_INFORMATION_CONNECTION_REASON = "com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_REQUEST";
    String KEY_CONNECTION_INFORMATION_CONNECTION_READER = "com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_ID";
    String KEY_CONNECTION_INFORMATION_CONNECTION_STATE = "com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_STATE";
    String KEY_CONNECTION_INFORMATION_CONNECTION_DATA = "com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_DATA";

    String KEY_ADVERTISEMENT_INFORMATION_READER = "com.mellarel.broadcast.KEY_ADVERTISEMENT_INFORMATION_HANDLE";

    String KEY_BROADCAST_READER = "com.mellarel.broadcast.KEY_ACCESS_READER";

    void broadcastConnectionManagerState(String connectionManagerState);

    Subscription addConnectionManagerStateListener(Action2<Context, String> action);

    /**
     * The argument order Reader, reason, state, data matches the Action5 type parameters of
     * addConnectionStateListener after the Context.
     */
    void broadcastDeviceConnectionStateChanged(Reader reader, ConnectReason reason, ReaderConnectionState state, Parcelable connectionData);

    Subscription addConnectionStateListener(
            Action5<Context, Reader, ConnectReason, ReaderConnectionState, Parcelable> action);

    void broadcastReaderUpdate(ReaderAttributes reader);

    Subscription addReaderUpdateListener(Action2<Context, ReaderAttributes> action);

    void broadcastReaderUnavailable(ReaderAttributes reader);

    Subscription addReaderUnavailableListener(Action2<Context, ReaderAttributes> action);

    /**
     * The later return to the reader is reported separately through broadcastNfcReturnedToReader.
     */
    void broadcastReturnToReaderRequired(Reader reader);

    Subscription addNfcReturnToReaderRequiredListener(Action2<Context, Reader> listener);

    void broadcastNfcReturnedToReader(Reader reader);

    Subscription addNfcReturnedToReaderListener(Action2<Context, Reader> listener);

}
