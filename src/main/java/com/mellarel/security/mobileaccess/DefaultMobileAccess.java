/*
 * Implements the SDK's public mobile-access facade by building and wiring the internal services in
 * the constructor and then delegating most calls to them. Reader requests register a one-shot
 * connection-state listener on the broadcast service, start a manual Bluetooth connection, and
 * turn the final DISCONNECTED event into one callback on the caller's listener. Each add/remove
 * listener pair keeps a map from listener to Disposable, so a second add of the same listener is
 * ignored and a remove tears down exactly what the add created. The instance also observes every
 * cloud session the session factory creates and uploads the device's end-to-end public key when
 * the cloud holds a different hash. Credential authentication and deletion chain network, FIDO and
 * local-storage steps into single reactive flows.
 */
package com.mellarel.security.mobileaccess;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Observer;
import com.mellarel.rx.Subscription;
import com.mellarel.rx.exceptions.Exceptions;
import com.mellarel.rx.schedulers.Schedulers;
import com.mellarel.rx.subjects.BehaviorSubject;
import com.mellarel.rx.subscriptions.CompositeSubscription;
import com.mellarel.rx.subscriptions.Subscriptions;
import com.mellarel.security.fidoauthenticators.FidoUAFErrorCode;
import com.mellarel.security.fidoauthenticators.FidoUAFException;
import com.mellarel.security.fidoauthenticators.TitleAndDescription;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation of {@link com.mellarel.security.mobileaccess.MobileAccess}.
 * Most instance methods in this class delegate their implementation to internal components.
 */
class DefaultMobileAccess implements MobileAccessInternal, DatabaseOpener, Observer<CloudSession> {
    /**
     * Shared logger for the cloud-session key upload and for credential authentication.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultMobileAccess.class);
    private final Context mContext;
    /**
     * Every openDatabase call builds a new database object over this same file, and configuredPath
     * returns it unchanged.
     */
    private final File mDatabaseFile;
    /**
     * Read once from the constructor extras and passed to every RegistrationService that
     * registerCredential creates. It is null when the extra is absent or is not a String.
     */
    private final String mSmsRetrieverHash;
    private final ApplicationState mApplicationState;
    private final BackgroundBroadcastService mBackgroundBroadcastService;
    private final Environment mEnvironment;
    private final DefaultNotificationScheduler mUnlockNotificationScheduler;
    private final FidoService mFidoService;
    private final MobileCredentialService mMobileCredentialService;
    private final CloudSessionFactory mCloudSessionFactory;
    private final E2eEncryptionService mE2eEncryptionService;
    private final E2eUpdatesService mE2eUpdatesService;
    private final UpdatesService mUpdatesService;
    private final NetworkServiceFactory mNetworkServiceFactory;
    /**
     * Gates the feature-specific listener registrations and chooses which error streams
     * addSdkFeatureStateListener merges. It holds the set passed to the constructor as is.
     */
    private final EnumSet<SdkFeature> mEnabledFeatures;
    private final SaltoService mSaltoService;
    private final TotpService mTotpService;
    private final AperioKeyService mAperioKeyService;
    private final DigitalIdService mDigitalIdService;
    private final VendorBluetoothState mVendorBluetoothState;
    private final NotificationService mNotificationService;
    private final BluetoothConnectionManager mBluetoothConnectionManager;
    /**
     * Each of these maps records the teardown action for one registered listener. A key's presence
     * is the only test of whether that listener is registered, and the matching remove method
     * disposes the value and then deletes the key.
     */
    private final Map<AccessListener, Disposable> mAccessListenerDisposables = new HashMap<>();
    private final Map<SdkStateListener, Disposable> mSdkStateListenerDisposables = new HashMap<>();
    private final Map<SdkFeatureStateListener, Disposable> mFeatureStateListenerDisposables = new HashMap<>();
    private final Map<ReaderUpdateListener, Disposable> mReaderUpdateListeners = new HashMap<>();
    private final Map<SaltoUpdateListener, Disposable> mSaltoUpdateListeners = new HashMap<>();
    private final Map<AperioUpdateListener, Disposable> mAperioUpdateListeners = new HashMap<>();
    private final Map<TotpUpdateListener, Disposable> mTotpUpdateListeners = new HashMap<>();
    private final Map<NotificationsListener, Disposable> mNotificationsListeners = new HashMap<>();
    private final Map<E2eEncryptionListener, Disposable> mE2eEncryptionListeners = new HashMap<>();
    private final Map<DigitalIdListener, Disposable> mDigitalIdListeners = new HashMap<>();
    /**
     * Starts at false and replays its latest value to new subscribers. setScanning feeds it, and
     * addSdkStateListener combines it with the access states so listeners see the requested
     * scanning flag and the environment state together.
     */
    private final BehaviorSubject<Boolean> mShouldBeScanningSubject = BehaviorSubject.create(false);

    /**
     * Builds the services in dependency order: each one is constructed after the services it takes
     * as arguments. This instance itself is passed to several of them. The default properties are
     * applied last because they reach the Bluetooth connection manager, which is created at the
     * end.
     */
    DefaultMobileAccess(@NonNull Application context, @NonNull String databaseFile,
                        @NonNull CloudTlsValidationMode tlsValidationMode,
                        @SuppressWarnings("NullableProblems")
                        @Nullable EnumSet<SdkFeature> enabledFeatures,
                        @Nullable NotificationsConfiguration notificationsConfig,
                        @Nullable Map<String, Object> extras) {
        mContext = context;
        mDatabaseFile = new File(databaseFile);
        mNetworkServiceFactory = new DefaultNetworkServiceFactory(context, tlsValidationMode);
        // Takes the value only when it is really a String. For example, extras holding
        // "smsRetrieverHash" mapped to a number yields null, as does a null extras map.
        mSmsRetrieverHash = extras != null && extras.get("smsRetrieverHash") instanceof String
                ? (String) extras.get("smsRetrieverHash") : null;
        // Defaults to 0 when extras is null, when the key is absent, or when the value is not an
        // Integer. A Long of 5, for instance, gives 0, because the instanceof test rejects it
        // before the unboxing cast.
        final int relayAttackTolerance = extras != null && extras.get("relayAttackTolerance") instanceof Integer
                ? (int) extras.get("relayAttackTolerance") : 0;
        // A single NFC status object is shared by the application state and the environment, so
        // both read the same NFC availability.
        QueryingNfcStatus nfcStatus = new QueryingNfcStatus(context);
        mApplicationState = new DefaultApplicationState(nfcStatus);
        mBackgroundBroadcastService = new DefaultBackgroundBroadcastService(context);
        // The two lambdas build the FIDO registration and authentication prompts. Each formats the
        // localized title and message with the username it is given.
        mFidoService = new DefaultFidoService(context, mApplicationState, this,
                (username) -> new TitleAndDescription(
                        String.format(mContext.getString(R.string.ggl_mobilecredential_register_title), username),
                        String.format(mContext.getString(R.string.ggl_mobilecredential_register_message), username))
                , (username) -> new TitleAndDescription(
                        String.format(mContext.getString(R.string.ggl_mobilecredential_authenticate_title), username),
                        String.format(mContext.getString(R.string.ggl_mobilecredential_authenticate_message), username))
        );
        mMobileCredentialService = new DefaultMobileCredentialService(mFidoService, this);
        mCloudSessionFactory = new DefaultCloudSessionFactory(this);
        // Registers this object as the observer of newly created cloud sessions, which routes each
        // session to onNext for the e2e key check.
        mCloudSessionFactory.onSessionCreated().subscribe(this);
        mEnabledFeatures = enabledFeatures;
        mUpdatesService = new DefaultUpdatesService(mMobileCredentialService,
                mCloudSessionFactory, this);
        // The cast assumes the credential service also implements ChildUpdateServiceDelegate.
        // Registering it lets the updates service include credential updates in its sync work.
        mUpdatesService.addChildService((ChildUpdateServiceDelegate) mMobileCredentialService);
        mE2eEncryptionService = new E2eEncryptionService(this, context, mUpdatesService);
        mE2eUpdatesService = new E2eUpdatesService(mUpdatesService, this, mE2eEncryptionService,
                mCloudSessionFactory, mMobileCredentialService);
        mSaltoService = new SaltoService(mUpdatesService, this, mE2eEncryptionService,
                mE2eUpdatesService, context);
        mTotpService = new TotpService(mUpdatesService, mE2eEncryptionService, this,
                AndroidMainThreadScheduler.instance());
        mAperioKeyService = new AperioKeyService(mUpdatesService, this, mE2eEncryptionService,
                mMobileCredentialService);
        // Receives the enabled-feature set and the Aperio key service, and is handed to both the
        // Bluetooth service and each scanner from newBluetoothAdvertisementScanner.
        mVendorBluetoothState = new VendorBluetoothState(enabledFeatures, mAperioKeyService);
        final String pushNotificationsChannelId;
        final String unlockNotificationChannelId;
        final PendingIntent unlockNotificationIntent;
        final String bleForegroundServiceNotificationChannelId;
        final PendingIntent bleForegroundServiceNotificationIntent;
        // Without a notifications configuration, all five channel ids and intents stay null. Only
        // the unlock channel id is later replaced by an empty string; the others are passed on as
        // null.
        if (notificationsConfig != null) {
            pushNotificationsChannelId = notificationsConfig.getPushNotificationsChannelId();
            unlockNotificationChannelId = notificationsConfig.getUnlockNotificationChannelId();
            unlockNotificationIntent = notificationsConfig.getUnlockNotificationIntent();
            bleForegroundServiceNotificationChannelId = notificationsConfig.getBleForegroundServiceNotificationChannelId();
            bleForegroundServiceNotificationIntent = notificationsConfig.getBleForegroundServiceNotificationIntent();
        } else {
            pushNotificationsChannelId = null;
            unlockNotificationChannelId = null;
            unlockNotificationIntent = null;
            bleForegroundServiceNotificationChannelId = null;
            bleForegroundServiceNotificationIntent = null;
        }
        mNotificationService = new NotificationService(mUpdatesService, mMobileCredentialService,
                new DefaultNotificationManager(context), mCloudSessionFactory, this,
                pushNotificationsChannelId);
        mDigitalIdService = new DigitalIdService(mUpdatesService, mE2eEncryptionService, this);
        final DefaultActivityMonitoringService activityMonitoringService =
                new DefaultActivityMonitoringService(context);
        mEnvironment = new DefaultEnvironment(context, nfcStatus, mFidoService,
                activityMonitoringService, mUpdatesService, mNotificationService, enabledFeatures);
        // The details provider is called per reader, so the text follows the lock state at the
        // moment a notification is built rather than at construction time.
        mUnlockNotificationScheduler = new DefaultNotificationScheduler(context, mEnvironment,
                new NotificationDetailsProvider() {
                    @Override
                    public NotificationDetails getNotificationDetails(final Reader reader) {
                        // A locked device gets the unlock wording and an unlocked one gets the
                        // open wording. The lock state is read separately for the title and for
                        // the message.
                        final int title = mEnvironment.isDeviceLocked()
                                ? R.string.ggl_unlock_notification_title
                                : R.string.ggl_open_notification_title;
                        final int message = mEnvironment.isDeviceLocked()
                                ? R.string.ggl_unlock_notification_message
                                : R.string.ggl_open_notification_message;
                        // A missing unlock channel id becomes an empty string here. The reader's
                        // name fills the format placeholder in both the title and the message.
                        return new NotificationDetails(
                                unlockNotificationChannelId != null ? unlockNotificationChannelId : "",
                                R.drawable.ic_ggl_mobile_access_scanning_icon,
                                String.format(mContext.getString(title), reader.getName()),
                                String.format(mContext.getString(message), reader.getName()),
                                unlockNotificationIntent);
                    }
                });
        // This Bluetooth service exists only as a constructor argument of the connection manager;
        // no field keeps it.
        final DefaultBluetoothService bluetoothService = new DefaultBluetoothService(
                context, mEnvironment, mVendorBluetoothState);
        mBluetoothConnectionManager = new DefaultBluetoothConnectionManager(context,
                activityMonitoringService, bluetoothService, mFidoService,
                mMobileCredentialService, mAperioKeyService, mUnlockNotificationScheduler,
                mEnvironment, mBackgroundBroadcastService, mApplicationState,
                bleForegroundServiceNotificationChannelId, bleForegroundServiceNotificationIntent,
                relayAttackTolerance);
        // Set default properties
        setIsNfcPreferred(true);
        // These setters run last because setIsBluetoothEnabledInApp calls setScanning, which
        // enables or disables the connection manager and so needs it to exist.
        setBluetoothBackgroundScanMode(BluetoothScanMode.FOREGROUND_ONLY);
        setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity.NORMAL);
        setAutomaticAccessEnabled(false);
        setIsBluetoothEnabledInApp(true);
    }

    /**
     * The subject is updated first, so SdkState listeners see the requested flag even when the
     * manager stays off. The manager runs only when scanning is requested and Bluetooth is allowed
     * in the app: true and true enables it, and any other pair disables it.
     */
    @Override
    public void setScanning(boolean scanning) {
        mShouldBeScanningSubject.onNext(scanning);
        mApplicationState.setIsScanningEnabled(scanning);
        if (scanning && mApplicationState.isBluetoothEnabledInApp()) {
            mBluetoothConnectionManager.enable();
        } else {
            mBluetoothConnectionManager.disable();
        }
    }

    /**
     * Re-applies the stored scanning flag, so a change to the in-app Bluetooth setting immediately
     * enables or disables the connection manager without the caller calling setScanning again.
     */
    @Override
    public void setIsBluetoothEnabledInApp(boolean isEnabledInApp) {
        mApplicationState.setIsBluetoothEnabledInApp(isEnabledInApp);
        setScanning(mApplicationState.isScanningEnabled());
    }

    /**
     * The Ref lets the listener lambda unsubscribe itself, because the subscription only exists
     * after addConnectionStateListener returns. The null checks cover an event that arrives before
     * the Ref is set.
     */
    @Override
    public void requestAccess(@NonNull final Reader reader,
                              @NonNull final AccessListener listener) {
        Ref<Subscription> stateListenerRef = new Ref<>(null);
        final ConnectionStateListener stateListener = (context, r, connectReason, connectionState, result) -> {
            // Automatic connections are skipped, so only MANUAL attempts drive this listener. The
            // callbacks report r, the reader carried by the event.
            if (connectReason != ConnectReason.MANUAL) {
                return;
            }
            switch (connectionState) {
                // Reports the start using the reader the caller asked for, not the reader carried
                // by the event.
                case INITIALISING:
                    listener.onAccessStarted(reader);
                    break;
                // DISCONNECTED is treated as the end of the attempt, so the listener unsubscribes
                // before reporting. That makes the request deliver at most one completion through
                // this path.
                case DISCONNECTED:
                    final Subscription subscription = stateListenerRef.get();
                    if (subscription != null && !subscription.isUnsubscribed()) {
                        subscription.unsubscribe();
                    }
                    // The result is matched in order. An AccessDecision yields its access result
                    // with no error, and any other AuthenticationResult is thrown as FatalError
                    // inside the broadcast callback. A ReaderConnectionError passes through, any
                    // other Throwable is wrapped as Unexpected, and anything else, null included,
                    // becomes Unexpected with the value in its message, for example "Unexpected
                    // result: null".
                    if (result instanceof AuthenticationResult) {
                        if (result instanceof AuthenticationResult.AccessDecision) {
                            listener.onAccessCompleted(r,
                                    ((AuthenticationResult.AccessDecision) result).accessResult, null);
                        } else {
                            throw new FatalError("requestAccess failed: unexpected result returned");
                        }
                    } else if (result instanceof ReaderConnectionError) {
                        listener.onAccessCompleted(r, null, (ReaderConnectionError) result);
                    } else if (result instanceof Throwable) {
                        listener.onAccessCompleted(r, null, new ReaderConnectionError.Unexpected((Throwable) result));
                    } else {
                        listener.onAccessCompleted(r, null, new ReaderConnectionError.Unexpected("Unexpected result: " + result));
                    }
                    break;
            }
        };
        // The listener is registered before the connection starts, so no state change of this
        // attempt can be missed.
        stateListenerRef.set(mBackgroundBroadcastService.addConnectionStateListener(stateListener));
        final AuthenticationRequest request =
                new AuthenticationRequest(ConnectReason.MANUAL, ReaderAction.requestAccess);
        // connectToDevice may fail at once with ReaderConnectionError. In that case no
        // DISCONNECTED event is relied on: the listener is removed here and the error is reported
        // against the requested reader.
        try {
            mBluetoothConnectionManager.connectToDevice(reader.getId(), request);
        } catch (ReaderConnectionError e) {
            final Subscription subscription = stateListenerRef.get();
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            listener.onAccessCompleted(reader, null, e);
        }
    }

    /**
     * Follows the same one-shot pattern as requestAccess but waits only for DISCONNECTED. The
     * action that was passed in is echoed back in every callback.
     */
    @Override
    public void requestReaderAction(@NonNull final Reader reader, @NonNull final ReaderAction action,
                                    @NonNull final ReaderActionListener listener) {
        Ref<Subscription> stateListenerRef = new Ref<>(null);
        final ConnectionStateListener stateListener = (context, r, connectReason, connectionState, result) -> {
            if (connectReason != ConnectReason.MANUAL
                    || connectionState != ReaderConnectionState.DISCONNECTED) {
                return;
            }
            final Subscription subscription = stateListenerRef.get();
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            // Only an Override result is expected. A successful override reports a null error, an
            // unsuccessful one reports Forbidden, and any other AuthenticationResult is thrown as
            // FatalError.
            if (result instanceof AuthenticationResult) {
                if (result instanceof AuthenticationResult.Override) {
                    if (((AuthenticationResult.Override) result).isSuccessful) {
                        listener.onReaderActionCompleted(r, action, null);
                    } else {
                        listener.onReaderActionCompleted(r, action,
                                new ReaderConnectionError.Forbidden());
                    }
                } else {
                    throw new FatalError("requestReaderAction failed: unexpected result type returned");
                }
            } else if (result instanceof ReaderConnectionError) {
                listener.onReaderActionCompleted(r, action, (ReaderConnectionError) result);
            } else if (result instanceof Throwable) {
                listener.onReaderActionCompleted(r, action,
                        new ReaderConnectionError.Unexpected((Throwable) result));
            } else {
                listener.onReaderActionCompleted(r, action,
                        new ReaderConnectionError.Unexpected("Unexpected result: " + result));
            }
        };
        stateListenerRef.set(mBackgroundBroadcastService.addConnectionStateListener(stateListener));
        final AuthenticationRequest request =
                new AuthenticationRequest(ConnectReason.MANUAL, action);
        try {
            // A synchronous ReaderConnectionError skips the broadcast path: the listener is
            // unsubscribed here and the error is reported against the requested reader.
            mBluetoothConnectionManager.connectToDevice(reader.getId(), request);
        } catch (ReaderConnectionError e) {
            final Subscription subscription = stateListenerRef.get();
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            listener.onReaderActionCompleted(reader, action, e);
        }
    }

    /**
     * Uses the same one-shot listener pattern with the enumerate action. Completion is signalled
     * only by a MANUAL DISCONNECTED event.
     */
    @Override
    public void enumerateReaderActions(@NonNull final Reader reader,
                                       @NonNull final ReaderActionEnumerationListener listener) {
        Ref<Subscription> stateListenerRef = new Ref<>(null);
        final ConnectionStateListener stateListener = (context, r, connectReason, connectionState, result) -> {
            if (connectReason != ConnectReason.MANUAL
                    || connectionState != ReaderConnectionState.DISCONNECTED) {
                return;
            }
            final Subscription subscription = stateListenerRef.get();
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            if (result instanceof AuthenticationResult) {
                // A successful Enumerate result delivers its reader actions with no error. An
                // unsuccessful one delivers null actions with Forbidden, and any other
                // AuthenticationResult type is thrown as FatalError.
                if (result instanceof AuthenticationResult.Enumerate) {
                    final AuthenticationResult.Enumerate enumerate = (AuthenticationResult.Enumerate) result;
                    if (enumerate.isSuccessful) {
                        listener.onReaderActionEnumerationCompleted(r, enumerate.readerActions, null);
                    } else {
                        listener.onReaderActionEnumerationCompleted(r, null,
                                new ReaderConnectionError.Forbidden());
                    }
                } else {
                    throw new FatalError("enumerateReaderActions failed: unexpected result type returned");
                }
            } else if (result instanceof ReaderConnectionError) {
                listener.onReaderActionEnumerationCompleted(r, null,
                        (ReaderConnectionError) result);
            } else if (result instanceof Throwable) {
                listener.onReaderActionEnumerationCompleted(r, null,
                        new ReaderConnectionError.Unexpected((Throwable) result));
            } else {
                listener.onReaderActionEnumerationCompleted(r, null,
                        new ReaderConnectionError.Unexpected("Unexpected result: " + result));
            }
        };
        stateListenerRef.set(mBackgroundBroadcastService.addConnectionStateListener(stateListener));
        final AuthenticationRequest request =
                new AuthenticationRequest(ConnectReason.MANUAL, ReaderAction.enumerate);
        try {
            mBluetoothConnectionManager.connectToDevice(reader.getId(), request);
        } catch (ReaderConnectionError e) {
            // Mirrors the synchronous-failure branch of requestAccess: unsubscribe, then report
            // the thrown error with a null action list.
            final Subscription subscription = stateListenerRef.get();
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            listener.onReaderActionEnumerationCompleted(reader, null, e);
        }
    }

    MobileCredentialService getMobileCredentialService() {
        return mMobileCredentialService;
    }

    /**
     * The cloud-session stream from the session factory is treated as unable to fail, so an error
     * in it is raised as a FatalError instead of being handled.
     */
    @Override
    public void onError(final Throwable e) {
        // Shouldn't happen
        throw new FatalError("Subscriber<MobileCredentialSession>.onError should never happen", e);
    }

    /**
     * Runs for each cloud session the factory creates. When the session entrypoint advertises e2e,
     * the device key is uploaded if the cloud has no key hash or its hash differs from ours;
     * matching hashes skip the upload.
     */
    @Override
    public void onNext(@NonNull final CloudSession cloudSession) {
        final E2eFeature e2eFeature = cloudSession.getEntrypoint().e2e;
        if (e2eFeature != null) {
            try {
                final byte[] publicKey = mE2eEncryptionService.getOurPublicKey();
                // SHA-256 gives a 32-byte hash of the raw public key, which Arrays.equals compares
                // byte by byte with the hash reported by the cloud.
                final byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(publicKey);
                if (e2eFeature.keyHash == null || !Arrays.equals(e2eFeature.keyHash, keyHash)) {
                    // The upload is started without waiting for it. Success and failure are only
                    // logged with the credential id, so a failed upload does not affect the
                    // session.
                    mE2eEncryptionService.postE2ePublicKeyToCloud(cloudSession, publicKey)
                            .subscribe(new NextErrorSubscriber<Void>() {
                                @Override
                                public void onNext(final Void aVoid) {
                                    LOG.info("Sent e2e key to cloud for credential {}",
                                            cloudSession.getMobileCredential().getId());
                                }

                                @Override
                                public void onError(final Throwable e) {
                                    LOG.warn("Failed to send e2e key to cloud for credential {}",
                                            cloudSession.getMobileCredential().getId(), e);
                                }
                            });
                }
            } catch (EncryptionError | NoSuchAlgorithmException e) {
                // Failing to read the key or to get the SHA-256 digest is logged, and the session
                // continues without the upload.
                LOG.error("Encryption error attempting to post credential e2e public key to cloud", e);
            }
        }
    }

    /**
     * The listener first receives the current scanning flag and access states, then one call for
     * each later change of either. Registering the same listener again changes nothing.
     */
    @Override
    public void addSdkStateListener(@NonNull final SdkStateListener listener) {
        if (mSdkStateListenerDisposables.containsKey(listener)) {
            return;
        }
        // Wraps the callback-style connection-manager state listener in an Observable whose
        // unsubscription removes the broadcast listener. Only the "ENABLED" and "DISABLED" states
        // pass the filter; any other state string is dropped.
        final Observable<String> stateObservable = Observable.<String>unsafeCreate(
                subscriber -> {
                    final Subscription subscription = mBackgroundBroadcastService
                            .addConnectionManagerStateListener((context, state) ->
                                    subscriber.onNext(state));
                    subscriber.add(Subscriptions.create(subscription::unsubscribe));
                })
                .filter(state -> state.equals("ENABLED")
                        || state.equals("DISABLED"));
        // Each manager enable or disable triggers a fresh read of the environment's access states.
        // That read is merged with the environment's own change stream, so both kinds of change
        // produce a new state collection.
        final Observable<Collection<MobileAccessState>> mobileAccessStates =
                mEnvironment.mobileAccessStatesChanged().mergeWith(stateObservable
                        .map(state -> mEnvironment.getMobileAccessStates()));
        // combineLatest emits only after both sources have emitted. The behaviour subject emits at
        // once, but the state stream may not, so startWith supplies an immediate snapshot built
        // from the subject's current value and the current access states.
        final Subscription subscription = Observable.<Boolean, Collection<MobileAccessState>, SdkState>combineLatest(
                mShouldBeScanningSubject,
                mobileAccessStates,
                SdkState::new)
                .startWith(new SdkState(
                        mShouldBeScanningSubject.getValue(),
                        mEnvironment.getMobileAccessStates()
                ))
                .subscribe(
                        state -> listener.onStateChanged(state.isScanning, state.states)
                );
        // Stores the teardown action so removeSdkStateListener can stop both the combined stream
        // and the wrapped broadcast listener.
        mSdkStateListenerDisposables.put(listener, subscription::unsubscribe);
    }

    @Override
    public void removeSdkStateListener(@NonNull final SdkStateListener listener) {
        // A listener that was never added, or was already removed, finds no entry and the call
        // returns without effect.
        final Disposable disposable = mSdkStateListenerDisposables.get(listener);
        if (disposable == null) {
            return;
        }
        disposable.dispose();
        mSdkStateListenerDisposables.remove(listener);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void registerCredential(@NonNull URI invitationUrl, @NonNull final RegistrationListener registrationListener) {
        // Each registration gets its own network service and RegistrationService, so concurrent
        // registrations share no per-request object created here.
        NetworkService networkService = mNetworkServiceFactory.create();
        final RegistrationService registrationService = new RegistrationService(networkService,
                mMobileCredentialService, mEnvironment, mSmsRetrieverHash, mE2eEncryptionService);
        registrationService.start(invitationUrl, registrationListener);
    }

    @NonNull
    @Override
    public Collection<MobileCredential> getMobileCredentials() {
        // The parameterless form includes revoked credentials.
        return getMobileCredentials(MobileCredentialFilter.INCLUDE_REVOKED);
    }

    @NonNull
    @Override
    public Collection<MobileCredential> getMobileCredentials(@NonNull MobileCredentialFilter filter) {
        return mMobileCredentialService.getMobileCredentials(filter);
    }

    @Nullable
    @Override
    public MobileCredential getMobileCredential(@NonNull String blob) {
        // The blob must be Base64 without line wrapping. Android's Base64.decode throws
        // IllegalArgumentException on input it cannot decode.
        return mMobileCredentialService.getMobileCredential(Base64.decode(blob, Base64.NO_WRAP));
    }

    @Override
    public Database openDatabase() {
        return new DefaultDatabase(mDatabaseFile);
    }

    @Override
    public File configuredPath() {
        return mDatabaseFile;
    }

    ApplicationState getApplicationState() {
        return mApplicationState;
    }

    @NonNull
    BackgroundBroadcastService getBroadcastService() {
        return mBackgroundBroadcastService;
    }

    public Environment getEnvironment() {
        return mEnvironment;
    }

    NotificationScheduler getNotificationScheduler() {
        return mUnlockNotificationScheduler;
    }

    /**
     * Resolves a full invitation link with site address and invitation ID, keeping any
     * query parameters of the address.
     *
     * @param address      the site address.
     * @param invitationId the user's invitation ID.
     * @return the resolved invitation link.
     * @throws URISyntaxException if the link could not be resolved to a valid URI.
     */
    @Nullable
    @Override
    public URI resolveInvitationUri(@NonNull String address, @NonNull String invitationId)
            throws URISyntaxException {
        return resolveInvitationLink(address, invitationId);
    }

    /**
     * Resolves a full invitation link with site address and invitation ID, keeping any
     * query parameters of the address.
     *
     * @param address      the site address.
     * @param invitationId the user's invitation ID.
     * @return the resolved invitation link.
     * @throws URISyntaxException if the link could not be resolved to a valid URI.
     */
    @Nullable
    static URI resolveInvitationLink(@NonNull String address, @NonNull String invitationId)
            throws URISyntaxException {
        // Whitespace around both inputs is ignored, so " example.com " and "example.com" resolve
        // the same way.
        String addressTrimmed = address.trim();
        String invitationIdTrimmed = invitationId.trim();
        String unresolvedUrl = addressTrimmed;
        // A bare host gets an https scheme only so that URI can parse the host and port. The
        // result at the end always uses https, whatever scheme the address carried.
        if (!unresolvedUrl.contains("://")) {
            unresolvedUrl = "https://" + unresolvedUrl;
        }
        final URI addressURI = new URI(unresolvedUrl);
        // URI.getPort returns -1 when no port is given, and that case becomes 443 below.
        final int port = addressURI.getPort();
        final String host = addressURI.getHost();
        String path = addressURI.getPath();
        final String query = addressURI.getQuery();
        // An empty path or a lone "/" falls back to the default invitations path. Any other path,
        // such as "/custom", is kept as given.
        if (path == null || path.isEmpty() || path.equals("/")) {
            path = "/api/invitations";
        }
        final String resolvedUrl =
                "https://" + host + ":" +
                        (port == -1 ? 443 : port) +
                        path +
                        (invitationIdTrimmed.isEmpty() ? "" : "/" + invitationIdTrimmed) +
                        (query != null && !query.isEmpty() ? "?" + query : "");
        return new URI(resolvedUrl);
    }

    @Override
    public void addReaderUpdateListener(@NonNull ReaderUpdateListener listener) {
        if (mReaderUpdateListeners.containsKey(listener)) {
            return;
        }

        // Both broadcast subscriptions sit in one CompositeSubscription, so a single dispose
        // removes the attribute-change and the unavailability callbacks together. The two events
        // are told apart by ReaderUpdateType.
        Subscription subscription = new CompositeSubscription(
                mBackgroundBroadcastService.addReaderUpdateListener(
                        (c, reader) -> listener.onReaderUpdated(reader, ReaderUpdateType.ATTRIBUTES_CHANGED)
                ),
                mBackgroundBroadcastService.addReaderUnavailableListener(
                        (c, reader) -> listener.onReaderUpdated(reader, ReaderUpdateType.READER_UNAVAILABLE)
                )
        );
        final Disposable disposable = subscription::unsubscribe;
        mReaderUpdateListeners.put(listener, disposable);
    }

    @Override
    public void removeReaderUpdateListener(@NonNull ReaderUpdateListener listener) {
        final Disposable disposable = mReaderUpdateListeners.get(listener);
        if (disposable != null) {
            disposable.dispose();
            mReaderUpdateListeners.remove(listener);
        }
    }

    /**
     * Unlike requestAccess, these subscriptions stay active across any number of attempts until
     * removeAutomaticAccessListener runs. They cover the two NFC return-to-reader prompts and the
     * connection states of AUTO connections.
     */
    @Override
    public void addAutomaticAccessListener(@NonNull final AutomaticAccessListener listener) {
        if (mAccessListenerDisposables.containsKey(listener)) {
            return;
        }
        final Subscription subscription = new CompositeSubscription(
                mBackgroundBroadcastService.addNfcReturnToReaderRequiredListener(
                        (context, reader) -> listener.onReturnToReaderRequired(reader)
                ),
                mBackgroundBroadcastService.addNfcReturnedToReaderListener(
                        (context, reader) -> listener.onReturnedToReader(reader)
                ),
                mBackgroundBroadcastService.addConnectionStateListener(
                        (context, reader, connectReason, connectionState, result) -> {
                            // Manual connections are left to requestAccess, so this listener
                            // reacts only to AUTO connections.
                            if (connectReason != ConnectReason.AUTO) {
                                return;
                            }
                            switch (connectionState) {
                                case INITIALISING:
                                    listener.onAccessStarted(reader);
                                    break;
                                case DISCONNECTED:
                                    // Uses the same result mapping as requestAccess: an
                                    // AccessDecision gives its access result, any other
                                    // AuthenticationResult is thrown as FatalError, and errors and
                                    // unknown values are reported as ReaderConnectionError.
                                    if (result instanceof AuthenticationResult) {
                                        if (result instanceof AuthenticationResult.AccessDecision) {
                                            listener.onAccessCompleted(reader,
                                                    ((AuthenticationResult.AccessDecision) result).accessResult,
                                                    null);
                                        } else {
                                            throw new FatalError("requestAccess failed: unexpected result returned");
                                        }
                                    } else if (result instanceof ReaderConnectionError) {
                                        listener.onAccessCompleted(reader, null,
                                                (ReaderConnectionError) result);
                                    } else if (result instanceof Throwable) {
                                        listener.onAccessCompleted(reader, null,
                                                new ReaderConnectionError.Unexpected((Throwable) result));
                                    } else {
                                        listener.onAccessCompleted(reader, null,
                                                new ReaderConnectionError.Unexpected("Unexpected result from access listener"
                                                        + result));
                                    }
                                    break;
                            }
                        }
                )
        );
        // The composite subscription's unsubscribe is the stored teardown, so removal detaches all
        // three broadcast listeners at once.
        mAccessListenerDisposables.put(listener, subscription::unsubscribe);
    }

    @Override
    public void removeAutomaticAccessListener(@NonNull final AutomaticAccessListener listener) {
        final Disposable disposable = mAccessListenerDisposables.get(listener);
        if (disposable != null) {
            disposable.dispose();
            mAccessListenerDisposables.remove(listener);
        }
    }

    synchronized FidoService getFidoService() {
        return mFidoService;
    }

    @Override
    public boolean getAutomaticAccessEnabled() {
        // Reads and writes go straight to the application state.
        return mApplicationState.isAutomaticAccessEnabled();
    }

    @Override
    public void setAutomaticAccessEnabled(boolean isEnabled) {
        mApplicationState.setAutomaticAccessEnabled(isEnabled);
    }

    @Override
    public BluetoothScanMode getBluetoothBackgroundScanMode() {
        return mBluetoothConnectionManager.getBluetoothBackgroundScanMode();
    }

    @Override
    public void setBluetoothBackgroundScanMode(BluetoothScanMode value) {
        // Scan mode and connection sensitivity are stored by the connection manager, not by this
        // class.
        mBluetoothConnectionManager.setBluetoothBackgroundScanMode(value);
    }

    @Override
    public void setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity value) {
        mBluetoothConnectionManager.setBluetoothConnectionSensitivity(value);
    }

    @Override
    public void setIsNfcPreferred(boolean isNfcPreferred) {
        // true prefers NFC and false prefers BLE, stored as the application state's preferred
        // connection type.
        mApplicationState.setPreferredConnectionType(isNfcPreferred
                ? ConnectionType.NFC
                : ConnectionType.BLE);
    }

    @NonNull
    @Override
    public Collection<MobileAccessState> getMobileAccessStates() {
        // Both state getters read the environment directly, with no caching here.
        return mEnvironment.getMobileAccessStates();
    }

    @NonNull
    @Override
    public Collection<SdkFeatureState> getSdkFeatureStates() {
        return mEnvironment.getFeatureStates();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addSdkFeatureStateListener(@NonNull SdkFeatureStateListener listener) {
        if (mFeatureStateListenerDisposables.containsKey(listener)) {
            return;
        }
        // startWith delivers the current feature states at once, followed by every change the
        // environment reports.
        final Subscription subscription1 = mEnvironment
                .featureStatesChanged()
                .startWith(mEnvironment.getFeatureStates())
                .subscribe((c) -> listener.onFeatureStatesChanged(c));
        final List<Observable<?>> featureErrorSources = new ArrayList<>();
        // Site e2e key errors are included whenever at least one feature is enabled. Each feature
        // flag then adds its own service's update error stream, so with an empty feature set no
        // error source is added.
        if (!mEnabledFeatures.isEmpty()) {
            featureErrorSources.add(mE2eEncryptionService.getSiteE2eKeyErrors());
        }
        if (mEnabledFeatures.contains(SdkFeature.NOTIFICATIONS)) {
            featureErrorSources.add(mNotificationService.getNotificationUpdateErrors());
        }
        if (mEnabledFeatures.contains(SdkFeature.APERIO)) {
            featureErrorSources.add(mAperioKeyService.getAperioUpdateErrors());
        }
        if (mEnabledFeatures.contains(SdkFeature.SALTO)) {
            featureErrorSources.add(mSaltoService.getSaltoUpdateErrors());
        }
        if (mEnabledFeatures.contains(SdkFeature.TOTP)) {
            featureErrorSources.add(mTotpService.getTotpUpdateErrors());
        }
        if (mEnabledFeatures.contains(SdkFeature.DIGITAL_ID)) {
            featureErrorSources.add(mDigitalIdService.getDigitalIdUpdateErrors());
        }
        // The merged error sources are cast to Error before they reach onFeatureError, so the
        // listener sees one stream covering every included feature.
        final Subscription subscription2 = Observable.merge(featureErrorSources)
                .cast(Error.class)
                .subscribe(listener::onFeatureError);
        // One Disposable stops both the state subscription and the error subscription.
        mFeatureStateListenerDisposables.put(listener, () -> {
            subscription1.unsubscribe();
            subscription2.unsubscribe();
        });
    }

    @Override
    public void removeSdkFeatureStateListener(@NonNull SdkFeatureStateListener listener) {
        // This remove deletes the map entry before disposing; the other remove methods dispose
        // first.
        final Disposable existingDisposable = mFeatureStateListenerDisposables.get(listener);
        if (existingDisposable != null) {
            mFeatureStateListenerDisposables.remove(listener);
            existingDisposable.dispose();
        }
    }

    @Override
    public BluetoothScanner newBluetoothAdvertisementScanner() {
        // The scanner receives the facility ids that are registered when this method is called.
        return new BluetoothScanner(mContext,
                mEnvironment,
                mVendorBluetoothState,
                mMobileCredentialService.getRegisteredFacilityIds());
    }

    @SuppressWarnings("CheckResult")
    @MainThread
    @Override
    public void authenticateCredential(@NonNull final MobileCredential credential,
                                       @NonNull MobileCredentialAuthType authType,
                                       @NonNull Boolean isSecondFactor,
                                       int requestTimeoutSeconds,
                                       @NonNull final JwtResultListener resultListener) {

        // The network service is created with the caller's timeout, and both HTTP requests in this
        // flow use it.
        final NetworkService networkService = mNetworkServiceFactory.create(requestTimeoutSeconds);

        // The flow is essentially a 2 stage process
        // 1/ Get the server to create a challenge
        // 2/ Send and respond to this challenge and then notify the server of our result

        // 1/ Get a challenge (or 2nd authentication factor) from the server
        if (credential.getSessionUri() == null) {
            // A credential without a session URI cannot start the challenge request, so the call
            // fails at once with a FatalError instead of reporting through the result listener.
            throw new FatalError("MobileCredential has no session URI while authenticating credential");
        }

        final URI uri = credential.getSessionUri();

        LOG.info("Authenticating Mobile Credential (id = {} and session URL {})", credential.getId(), uri);

        // Add the "isSecondFactor" query parameter and value
        URI newUri = null;
        try {
            String rawUrl = Uri.parse(uri.toString()).buildUpon()
                    .appendQueryParameter("isSecondFactor", isSecondFactor.toString())
                    .build().toString();

            newUri = new URI(rawUrl);
        } catch (URISyntaxException e) {
            throw new FatalError("Can't reconstruct URI?", e);
        }

        // The challenge is expected as an HTTP 401 response. Its JSON must contain an authenticate
        // href and an authenticateRequests array; a missing field fails requireNonNull with
        // NullPointerException.
        networkService.get(newUri)
                .lift(new ExpectHttpStatusCode<>(401))
                .flatMap(response -> {
                    JSONObject json = Objects.requireNonNull(response.getJson());
                    JSONWrapper responseWrapper = new JSONWrapper(json);

                    // 2/ Respond to the challenge not just by directly talking to the FIDO authenticators
                    // then notify the server of our result

                    // Where do we notify the server?
                    final URI authenticateUrl = URI.create(Objects.requireNonNull(responseWrapper.get("authenticate").get("href").asString()));

                    // What are we authenticating?
                    final JSONArray entrypointRequestsFromServer = Objects.requireNonNull(responseWrapper.get("authenticateRequests").asJsonArray());

                    // We've got the information we need, let's actually perform the authentication
                    return mFidoService.authenticate(
                            entrypointRequestsFromServer,
                            credential.getFacilityId(),
                            credential.getFacilityName())
                            .flatMap(result -> {
                                // Post JSON result here and await success
                                try {
                                    // The FIDO result text is wrapped in brackets and parsed as a
                                    // JSON array. The body therefore looks like
                                    // {"authenticationResponse":[...],"authType":"mobileCredential"},
                                    // and a 200 status is expected in reply.
                                    return networkService.post(authenticateUrl,
                                            new JSONObject()
                                                    .put("authenticationResponse", new JSONArray("[ " + result + " ]"))
                                                    .put("authType", MobileCredentialAuthTypeStringValue(authType)),
                                            256)
                                            .lift(new ExpectHttpStatusCode<>(200));
                                } catch (JSONException e) {
                                    // A JSON construction failure is returned as an error
                                    // Observable, so it reaches onError like every other failure
                                    // in the chain.
                                    return Observable.error(e);
                                }
                            });
                })
                .map(result -> {
                    // The final response's "token" field becomes the JWT. If it is absent, onNext
                    // receives null and reports an Unexpected error instead of a token.
                    JSONObject json = Objects.requireNonNull(result.getJson());
                    JSONWrapper jsonWrapper = new JSONWrapper(json);
                    return jsonWrapper.get("token").asString();
                })
                .subscribe(new NextErrorSubscriber<String>() {

                    @Override
                    public void onError(Throwable e) {
                        // A 404 status means the credential is unknown to the server and maps to
                        // CredentialNotFound. Every other status code maps to Unexpected with the
                        // status exception attached.
                        if (e instanceof InvalidHttpStatusCodeException) {
                            final InvalidHttpStatusCodeException hce = (InvalidHttpStatusCodeException) e;
                            if (hce.getStatusCode() == 404) {
                                resultListener.onJwtResult(null, new AuthenticationTokenError.CredentialNotFound());
                            } else {
                                resultListener.onJwtResult(null, new AuthenticationTokenError.Unexpected(hce));
                            }
                        } else if (e instanceof UnknownHostException
                                || e instanceof SocketException
                                || e instanceof SocketTimeoutException) {
                            // Unknown host, socket and timeout failures are grouped as
                            // NetworkError.
                            resultListener.onJwtResult(null, new AuthenticationTokenError.NetworkError(e));
                        } else if (e instanceof FidoAuthenticationException) {
                            // A user cancellation reported by either FIDO layer, the CANCELED
                            // result or the USER_CANCELLED error code, becomes Cancelled. Any
                            // other FIDO failure becomes Unexpected.
                            if (((FidoAuthenticationException) e).getResult() == FidoResult.CANCELED) {
                                resultListener.onJwtResult(null, new AuthenticationTokenError.Cancelled());
                            } else {
                                resultListener.onJwtResult(null, new AuthenticationTokenError.Unexpected(e));
                            }
                        } else if (e instanceof FidoUAFException) {
                            if (((FidoUAFException) e).getErrorCode() == FidoUAFErrorCode.USER_CANCELLED) {
                                resultListener.onJwtResult(null, new AuthenticationTokenError.Cancelled());
                            } else {
                                resultListener.onJwtResult(null, new AuthenticationTokenError.Unexpected(e));
                            }
                        } else {
                            // Errors not matched above, including the NullPointerException from a
                            // missing JSON field, are reported as Unexpected.
                            resultListener.onJwtResult(null, new AuthenticationTokenError.Unexpected(e));
                        }
                    }

                    @Override
                    public void onNext(String jwt) {
                        // Exactly one of the two callback arguments is non-null.
                        if (jwt != null) {
                            resultListener.onJwtResult(new Jwt(jwt), null);
                        } else {
                            resultListener.onJwtResult(null, new AuthenticationTokenError.Unexpected(new Exception("The final response contained no JWT")));
                        }
                    }
                });
    }

    @Override
    public NetworkServiceFactory getNetworkServiceFactory() {
        return mNetworkServiceFactory;
    }

    @SuppressWarnings("CheckResult")
    @Override
    public void deleteMobileCredential(@NonNull final MobileCredential credential,
                                       @NonNull final DeleteOption option,
                                       @Nullable final CredentialDeleteListener listener) {
        (option == DeleteOption.OFFLINE_ONLY || credential.getSessionUri() == null
                ? deleteCredentialLocally(credential)
                : mCloudSessionFactory.create(credential)
                .flatMap(this::deleteCredential)
                .onErrorResumeNext(ex -> {
                    // If an error occurred, only proceed if the option is allow offline,
                    // or if the credential simply isn't present in the cloud
                    if (option != DeleteOption.ALLOW_OFFLINE
                            && !(ex instanceof CloudNetworkConnectionError.MobileCredentialNotFound)) {
                        // With REQUIRE-style options, that is anything but ALLOW_OFFLINE, a cloud
                        // failure other than not-found stops the chain. The local credential is
                        // then kept and the listener receives the error.
                        return Observable.error(ex);
                    }
                    // Not-found, or any failure under ALLOW_OFFLINE, is swallowed with a null
                    // item, so the flatMap below still deletes the credential locally.
                    return Observable.just(null);
                })
                .flatMap(o -> deleteCredentialLocally(credential)))
                .subscribe(o -> {
                    // A null listener is allowed. On success it receives the deleted credential,
                    // and on failure a null credential with the error.
                    if (listener != null) {
                        listener.onCredentialDeleteCompleted(credential, null);
                    }
                }, e -> {
                    if (listener != null) {
                        listener.onCredentialDeleteCompleted(null, e);
                    }
                });
    }

    private Observable<Void> deleteCredential(@NonNull CloudSession cloudSession) {
        // Deletion uses the delete link from the session's entrypoint instead of building a URL.
        return deleteCredentialInternal(cloudSession, cloudSession.getEntrypoint().delete.href);
    }

    /**
     * A 204 completes with a null item. A 401 recreates the session and retries the same URI with
     * the new session, once for each 401 received. A 404 becomes MobileCredentialNotFound, which
     * deleteMobileCredential treats as already deleted in the cloud. Any other code becomes
     * UnexpectedStatusCode.
     */
    private Observable<Void> deleteCredentialInternal(@NonNull CloudSession cloudSession,
                                                      @NonNull URI deleteUri) {
        return cloudSession.delete(deleteUri)
                .flatMap(response -> {
                    try {
                        switch (response.getStatusCode()) {
                            case 204:
                                // Successful response
                                return Observable.just(null);
                            case 401:
                                // Session token has expired; recreate it, then retry the original request
                                // with the new session
                                return cloudSession.recreate()
                                        .flatMap(newSession -> deleteCredentialInternal(newSession,
                                                deleteUri));
                            case 404:
                                throw new CloudNetworkConnectionError.MobileCredentialNotFound();
                            default:
                                // An unexpected status code was received; throw the error
                                throw new CloudNetworkConnectionError.UnexpectedStatusCode(
                                        response.getStatusCode());
                        }
                    } catch (CloudNetworkConnectionError e) {
                        // Exceptions.propagate wraps the error so it can leave the flatMap
                        // function and surface as the stream's error.
                        throw Exceptions.propagate(e);
                    }
                });
    }

    /**
     * Feature data is removed before the credential itself. If one step throws, the steps before
     * it have already run, the later ones have not, and the credential is kept. For example, a
     * Salto failure leaves Aperio keys deleted but TOTP secrets, e2e keys, digital IDs and the
     * credential in place.
     */
    private Observable<Void> deleteCredentialLocally(MobileCredential credential) {
        try {
            mAperioKeyService.deleteKeysForCredential(credential);
            mSaltoService.deleteKeysForCredential(credential);
            mTotpService.deleteSecretsForCredential(credential);
            mE2eEncryptionService.deleteKeysForCredential(credential);
            mDigitalIdService.deleteIdsForCredential(credential);
        } catch (SaltoError | TotpError | EncryptionError e) {
            return Observable.error(e);
        }
        return mMobileCredentialService.deleteMobileCredential(credential);
    }

    @Override
    public void syncCredentialItemUpdates() {
        // Pending e2e updates are sent on the IO scheduler without waiting for them. The callback
        // overload reports only the outcome of notifySyncRequired; here a failed sync (already
        // logged and handed to the child services) ends quietly.
        mE2eUpdatesService.sendUpdates().subscribeOn(Schedulers.io()).subscribe(sent -> { }, error -> { });
        mUpdatesService.notifySyncRequired().subscribe(done -> { }, error -> { });
    }

    @Override
    public void syncCredentialItemUpdates(@NonNull Runnable1<Throwable> callback) {
        // The callback receives null when notifySyncRequired succeeds and its error otherwise. The
        // e2e send result is not reported to the callback.
        mE2eUpdatesService.sendUpdates().subscribeOn(Schedulers.io()).subscribe(sent -> { }, error -> { });
        mUpdatesService.notifySyncRequired().subscribe(
                (t) -> callback.call(null),
                (e) -> callback.call(e)
        );
    }

    @Override
    public void addSaltoUpdateListener(@NonNull SaltoUpdateListener listener) {
        // The feature check comes before the duplicate check, so a disabled feature always throws,
        // even for a listener that is already known.
        if (!mEnabledFeatures.contains(SdkFeature.SALTO)) {
            throw new IllegalStateException(
                    "You must configure the MobileAccessSDK with Salto as an enabled feature before use."
            );
        }
        if (mSaltoUpdateListeners.containsKey(listener)) {
            return;
        }
        // Each Salto key update event is split into added-or-updated and removed identifiers for
        // the listener.
        final Subscription subscription = mSaltoService.getSaltoKeyUpdates()
                .subscribe(event -> listener.onSaltoKeysUpdated(event.addedOrUpdatedSaltoKeyIdentifiers, event.removedSaltoKeyIdentifiers));
        final Disposable disposable = subscription::unsubscribe;
        mSaltoUpdateListeners.put(listener, disposable);
    }

    @Override
    public void removeSaltoUpdateListener(@NonNull SaltoUpdateListener listener) {
        final Disposable disposable = mSaltoUpdateListeners.get(listener);
        if (disposable != null) {
            disposable.dispose();
            mSaltoUpdateListeners.remove(listener);
        }
    }

    @Override
    public void startOpeningSaltoDoor(@NonNull final SaltoKeyIdentifier saltoKeyIdentifier,
                                      @NonNull final SaltoAccessListener listener) {
        // The two-argument form opens in standard mode.
        startOpeningSaltoDoor(saltoKeyIdentifier, listener,
                new SaltoOpeningParams(SaltoOpeningMode.STANDARD_MODE));
    }

    @Override
    public void startOpeningSaltoDoor(@NonNull final SaltoKeyIdentifier saltoKeyIdentifier,
                                      @NonNull final SaltoAccessListener listener,
                                      @NonNull final SaltoOpeningParams saltoOpeningParams) {
        mSaltoService.startOpeningSaltoDoor(saltoKeyIdentifier, listener, saltoOpeningParams);
    }

    @Override
    public void addAperioUpdateListener(@NonNull AperioUpdateListener listener) {
        if (!mEnabledFeatures.contains(SdkFeature.APERIO)) {
            throw new IllegalStateException(
                    "You must configure the MobileAccessSDK with Aperio as an enabled feature before use."
            );
        }
        if (mAperioUpdateListeners.containsKey(listener)) {
            return;
        }
        // Each Aperio key update event is split into added-or-updated and removed key identifiers,
        // matching the Salto listener.
        final Subscription subscription = mAperioKeyService.getAperioKeyUpdates()
                .subscribe(event -> listener.onAperioKeysUpdated(event.addedOrUpdatedKeyIdentifiers, event.removedKeyIdentifiers));
        final Disposable disposable = subscription::unsubscribe;
        mAperioUpdateListeners.put(listener, disposable);
    }

    @Override
    public void removeAperioUpdateListener(@NonNull AperioUpdateListener listener) {
        final Disposable disposable = mAperioUpdateListeners.get(listener);
        if (disposable != null) {
            disposable.dispose();
            mAperioUpdateListeners.remove(listener);
        }
    }

    @Override
    public void addTotpUpdateListener(@NonNull TotpUpdateListener listener) {
        if (!mEnabledFeatures.contains(SdkFeature.TOTP)) {
            throw new IllegalStateException(
                    "You must configure the MobileAccessSDK with TOTP as an enabled feature before use."
            );
        }
        if (mTotpUpdateListeners.containsKey(listener)) {
            return;
        }
        // Code generation is started after the first subscription and again for each new distinct
        // listener; a duplicate add returns before reaching it.
        final Subscription subscription = mTotpService.getTotpCodeUpdates()
                .subscribe(event -> listener.onTotpCodesUpdated(event.addedOrUpdatedTotpCodes, event.removedTotpCodeIds));
        // Start generating new codes
        mTotpService.beginTotpCodeGeneration();
        final Disposable disposable = subscription::unsubscribe;
        mTotpUpdateListeners.put(listener, disposable);
    }

    @Override
    public void removeTotpUpdateListener(@NonNull TotpUpdateListener listener) {
        final Disposable disposable = mTotpUpdateListeners.get(listener);
        if (disposable != null) {
            disposable.dispose();
            mTotpUpdateListeners.remove(listener);
        }
        // Generation stops whenever the map is empty after the call, including when the listener
        // being removed was never registered.
        if (mTotpUpdateListeners.isEmpty()) {
            // Stop generating new codes when there are no listeners
            mTotpService.stopTotpCodeGeneration();
        }
    }

    @Override
    public void addNotificationsListener(@NonNull NotificationsListener listener) {
        if (!mEnabledFeatures.contains(SdkFeature.NOTIFICATIONS)) {
            throw new IllegalStateException(
                    "You must configure the MobileAccessSDK with Notifications as an enabled feature before use."
            );
        }
        if (mNotificationsListeners.containsKey(listener)) {
            return;
        }
        // Emits notification lists from the notification service. Registration requires the
        // notifications feature.
        final Subscription subscription = mNotificationService.getNotificationUpdates()
                .subscribe(notifications -> listener.onNotificationsUpdated(notifications));
        final Disposable disposable = subscription::unsubscribe;
        mNotificationsListeners.put(listener, disposable);
    }

    @Override
    public void removeNotificationsListener(@NonNull NotificationsListener listener) {
        final Disposable disposable = mNotificationsListeners.get(listener);
        if (disposable != null) {
            disposable.dispose();
            mNotificationsListeners.remove(listener);
        }
    }

    @SuppressWarnings("CheckResult")
    @Override
    public void sendNotificationToken(@NonNull String token,
                                      @NonNull List<MobileCredential> credentials,
                                      @NonNull final Runnable1<SendNotificationTokenResult> onSendCompleted) {
        // collect gathers every credential the send emits into one list and delivers it once,
        // after the stream completes. An error delivers only Failure, and the credentials gathered
        // so far are dropped.
        mNotificationService.sendNotificationToken(token, credentials)
                .<List<MobileCredential>>collect(ArrayList::new, List::add)
                .subscribe(new NextErrorSubscriber<List<MobileCredential>>() {
                    @Override
                    public void onNext(List<MobileCredential> credentialList) {
                        onSendCompleted.call(new SendNotificationTokenResult.Success(credentialList));
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        onSendCompleted.call(new SendNotificationTokenResult.Failure(throwable));
                    }
                });
    }

    @Override
    public void markNotificationAsRead(@NonNull Notification notification) {
        mNotificationService.markNotificationAsRead(notification);
    }

    @Override
    public void deleteNotification(@NonNull Notification notification) {
        mNotificationService.deleteNotification(notification);
    }

    @Override
    public void addDigitalIdListener(@NonNull DigitalIdListener listener) {
        if (!mEnabledFeatures.contains(SdkFeature.DIGITAL_ID)) {
            throw new IllegalStateException(
                    "You must configure the MobileAccessSDK with Digital ID as an enabled feature before use."
            );
        }
        if (mDigitalIdListeners.containsKey(listener)) {
            return;
        }
        // The last updated time is read from the updates service each time an event arrives, not
        // once at registration.
        final Subscription subscription = mDigitalIdService.getDigitalIdUpdates().subscribe(
                event -> listener.onDigitalIdUpdated(
                        event.getAddedOrUpdatedDigitalId(),
                        event.getRemovedDigitalId(),
                        mUpdatesService.getLastUpdatedTime()));
        final Disposable disposable = subscription::unsubscribe;
        mDigitalIdListeners.put(listener, disposable);
    }

    @Override
    public void removeDigitalIdListener(@NonNull DigitalIdListener listener) {
        final Disposable disposable = mDigitalIdListeners.get(listener);
        if (disposable != null) {
            disposable.dispose();
            mDigitalIdListeners.remove(listener);
        }
    }

    @Override
    public void addE2eListener(@NonNull E2eEncryptionListener listener) {
        if (mE2eEncryptionListeners.containsKey(listener)) {
            return;
        }
        // This listener has no feature gate. Site e2e key updates are forwarded whatever features
        // are enabled.
        final Subscription subscription = mE2eEncryptionService.getSiteE2eKeyUpdates().subscribe(
                event -> listener.onSiteE2eKeyReceived(
                        event.addedOrUpdatedSiteE2eKeys,
                        event.removedSiteE2eKeys
                ));
        final Disposable disposable = subscription::unsubscribe;
        mE2eEncryptionListeners.put(listener, disposable);
    }

    @Override
    public void removeE2eListener(@NonNull E2eEncryptionListener listener) {
        final Disposable disposable = mE2eEncryptionListeners.get(listener);
        if (disposable != null) {
            disposable.dispose();
            mE2eEncryptionListeners.remove(listener);
        }
    }

    @Override
    public E2ePublicKeys getE2eSiteAndDeviceKeysForDisplay(@NonNull MobileCredential credential)
            throws EncryptionError {
        // Returns null when the credential has no site key. The device key is fetched only when a
        // site key exists.
        String siteKeyStr = mE2eEncryptionService.getSitePublicKeyAsHex(credential);
        if (siteKeyStr == null) {
            return null;
        }
        return new E2ePublicKeys(
                mE2eEncryptionService.getDevicePublicKeyAsHex(credential),
                siteKeyStr
        );
    }

    private static String MobileCredentialAuthTypeStringValue(@NonNull MobileCredentialAuthType authType) {
        // UNSPECIFIED is sent as "keycloak" and MOBILE_CREDENTIAL as "mobileCredential". Any other
        // enum value throws IllegalArgumentException, which aborts the post inside
        // authenticateCredential.
        switch (authType) {
            case UNSPECIFIED:
                return "keycloak";
            case MOBILE_CREDENTIAL:
                return "mobileCredential";
            default:
                throw new IllegalArgumentException("Unknown MobileCredentialAuthType value");
        }
    }

    /**
     * Completion of the cloud-session stream needs no action, because onNext already handled each
     * session.
     */
    @Override
    public void onCompleted() {
    }

    /**
     * Pairs the scanning flag with the access states, so combineLatest in addSdkStateListener can
     * emit both as one value.
     */
    static class SdkState {
        private final boolean isScanning;
        private final Collection<MobileAccessState> states;

        SdkState(boolean isScanning, Collection<MobileAccessState> states) {
            this.isScanning = isScanning;
            this.states = states;
        }
    }
}
