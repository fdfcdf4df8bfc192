/*
 * Carries reader, connection and connection-manager events between parts of the app as in-process
 * broadcasts through LocalBroadcastManager. Each event type has a pair of methods. The broadcast
 * method builds an Intent with a fixed action, the default category and its extras. The matching
 * listener method registers for the same action through addBroadcastListener and unpacks the same
 * extras before calling the caller's callback. The action and extra-key strings in each pair must
 * therefore match exactly, and each listener call returns a Subscription whose unsubscribe removes
 * that receiver.
 */
package com.mellarel.security.mobileaccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mellarel.rx.Subscription;
import com.mellarel.rx.functions.Action2;
import com.mellarel.rx.functions.Action5;
import com.mellarel.rx.subscriptions.Subscriptions;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of background broadcast service based on LocalBroadcastManager.
 */
class DefaultBackgroundBroadcastService implements BackgroundBroadcastService {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultBackgroundBroadcastService.class);
    /**
     * Used only to get the LocalBroadcastManager instance, so every intent here stays inside this
     * process.
     */
    private final Context mContext;

    DefaultBackgroundBroadcastService(Context context) {
        mContext = context;
    }

    @Override
    public void broadcastReaderUpdate(ReaderAttributes readerAttributes) {
        Intent intent = new Intent();
        intent.setAction("com.mellarel.broadcast.INTENT_ADVERTISEMENT_INFORMATION");
        // Every filter built in addBroadcastListener lists this same category. An intent that
        // carried a category missing from the filter would not be delivered.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The attributes go in as a Parcelable extra under the key that addReaderUpdateListener
        // reads back with Util.getParcelableExtra.
        intent.putExtra("com.mellarel.broadcast.KEY_ADVERTISEMENT_INFORMATION_HANDLE", readerAttributes);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public Subscription addReaderUpdateListener(Action2<Context, ReaderAttributes> listener) {
        // Objects.requireNonNull throws inside onReceive when the reader extra is absent. The
        // callback therefore never gets null attributes.
        return addBroadcastListener("com.mellarel.broadcast.INTENT_ADVERTISEMENT_INFORMATION",
                (context, intent) -> listener.call(
                    context,
                    Objects.requireNonNull(Util.getParcelableExtra(intent, "com.mellarel.broadcast.KEY_ADVERTISEMENT_INFORMATION_HANDLE", ReaderAttributes.class))
                ));
    }

    @Override
    public void broadcastReaderUnavailable(ReaderAttributes handle) {
        // This uses the same extra key as reader updates but a separate action, so update and
        // unavailable listeners receive only their own events.
        Intent intent = new Intent();
        intent.setAction("com.mellarel.broadcast.INTENT_READER_UNAVAILABLE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellarel.broadcast.KEY_ADVERTISEMENT_INFORMATION_HANDLE", handle);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public Subscription addReaderUnavailableListener(Action2<Context, ReaderAttributes> listener) {
        return addBroadcastListener("com.mellarel.broadcast.INTENT_READER_UNAVAILABLE",
                (context, intent) -> listener.call(
                        context,
                        Objects.requireNonNull(Util.getParcelableExtra(intent, "com.mellarel.broadcast.KEY_ADVERTISEMENT_INFORMATION_HANDLE", ReaderAttributes.class))
                ));
    }

    @Override
    public void broadcastDeviceConnectionStateChanged(Reader connectionId, ConnectReason request, ReaderConnectionState state, Parcelable connectionData) {
        Intent intent = new Intent();
        intent.setAction("com.mellarel.broadcast.INTENT_CONNECTION_INFORMATION");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_ID", connectionId);
        // Both enums travel as their name() strings. addConnectionStateListener turns them back
        // with valueOf, which throws if the string is absent or matches no constant.
        intent.putExtra("com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_REQUEST", request.name());
        intent.putExtra("com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_STATE", state.name());
        // The connection data is optional. The listener passes this extra on without a null check,
        // so its fifth argument must tolerate absence.
        if (connectionData != null) {
            intent.putExtra("com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_DATA", connectionData);
        }
        // connectionId is dereferenced here, so a null Reader fails with NullPointerException
        // before anything is sent.
        LOG.debug("Reader \"{}\"'s (id: {}) connection state is changing to {}", connectionId.getName(), connectionId.getId(), state.name());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public Subscription addConnectionStateListener(Action5<Context, Reader, ConnectReason, ReaderConnectionState, Parcelable> listener) {
        return addBroadcastListener("com.mellarel.broadcast.INTENT_CONNECTION_INFORMATION",
                (context, intent) -> {
                    // The reader, reason and state are required and checked. The trailing
                    // connection data is handed over unchecked.
                    listener.call(
                        context,
                        Objects.requireNonNull(Util.getParcelableExtra(intent, "com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_ID", Reader.class)),
                        Objects.requireNonNull(ConnectReason.valueOf(intent.getStringExtra("com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_REQUEST"))),
                        Objects.requireNonNull(ReaderConnectionState.valueOf(intent.getStringExtra("com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_STATE"))),
                        Util.getParcelableExtra(intent, "com.mellarel.broadcast.KEY_CONNECTION_INFORMATION_CONNECTION_DATA", Parcelable.class));
                });
    }

    @Override
    public void broadcastConnectionManagerState(String currentState) {
        Intent intent = new Intent();
        intent.setAction("com.mellarel.broadcast.INTENT_CONNECTION_MANAGER");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellarel.broadcast.KEY_CONNECTION_MANAGER_STATE", currentState);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public Subscription addConnectionManagerStateListener(Action2<Context, String> listener) {
        // A broadcast sent with a null state string fails here in the receiver, not in
        // broadcastConnectionManagerState.
        return addBroadcastListener("com.mellarel.broadcast.INTENT_CONNECTION_MANAGER",
            (context, intent) -> listener.call(
                    context,
                    Objects.requireNonNull(intent.getStringExtra("com.mellarel.broadcast.KEY_CONNECTION_MANAGER_STATE"))
            ));
    }

    @Override
    public void broadcastReturnToReaderRequired(Reader readerInfo) {
        Intent intent = new Intent();
        // The NFC paused and resumed events share the reader key KEY_ACCESS_READER and differ only
        // by action.
        intent.setAction("com.mellarel.broadcast.INTENT_NFC_SESSION_PAUSED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellarel.broadcast.KEY_ACCESS_READER", readerInfo);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public Subscription addNfcReturnToReaderRequiredListener(Action2<Context, Reader> listener) {
        // Unlike the reader and connection listeners, the reader here is passed through without a
        // null check.
        return addBroadcastListener("com.mellarel.broadcast.INTENT_NFC_SESSION_PAUSED",
                (context, intent) -> listener.call(
                    context,
                    Util.getParcelableExtra(intent, "com.mellarel.broadcast.KEY_ACCESS_READER", Reader.class)
                ));
    }

    @Override
    public void broadcastNfcReturnedToReader(Reader readerInfo) {
        Intent intent = new Intent();
        intent.setAction("com.mellarel.broadcast.INTENT_NFC_SESSION_RESUMED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellarel.broadcast.KEY_ACCESS_READER", readerInfo);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public Subscription addNfcReturnedToReaderListener(Action2<Context, Reader> listener) {
        return addBroadcastListener("com.mellarel.broadcast.INTENT_NFC_SESSION_RESUMED",
                (context, intent) -> listener.call(
                    context,
                    Util.getParcelableExtra(intent, "com.mellarel.broadcast.KEY_ACCESS_READER", Reader.class)
                ));
    }

    /**
     * This is the shared registration helper. It wraps the callback in a new BroadcastReceiver and
     * registers it for the action plus the default category. Each call makes a separate receiver,
     * so registering the same callback twice gives two deliveries per broadcast and two
     * independent Subscriptions.
     */
    private Subscription addBroadcastListener(String intentAction, Action2<Context, Intent> listener) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.call(context, intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter(intentAction);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        // The returned Subscription captures this exact receiver, so unsubscribing removes only
        // this registration. A RuntimeException from unregisterReceiver is logged instead of
        // escaping from unsubscribe.
        return Subscriptions.create(() -> {
            try {
                localBroadcastManager.unregisterReceiver(broadcastReceiver);
            } catch (RuntimeException e) {
                LOG.warn("UnregisterReceiver error", e);
            }
        });
    }
}
