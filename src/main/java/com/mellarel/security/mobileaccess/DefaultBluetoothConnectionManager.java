/*
 * Finds Bluetooth readers and runs one access attempt at a time, with all work on the main thread.
 * A state machine, built in the constructor, moves from scanning to connecting, enabling
 * notifications and authenticating, then to Disconnected, which either starts scanning again or
 * stops. Listeners for the screen, app visibility, key changes and facility-ID changes decide
 * which kind of scan runs. Scan results fill mPeripheralHandles, which drives reader broadcasts, a
 * periodic expiry sweep and automatic connection. mCurrentTransaction blocks a second attempt
 * until the Disconnected handler clears it. Async work is held in serial subscriptions, so each
 * step replaces or cancels the one before it.
 */
package com.mellarel.security.mobileaccess;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscription;
import com.mellarel.rx.subscriptions.CompositeSubscription;
import com.mellarel.rx.subscriptions.SerialSubscription;
import com.mellarel.rx.subscriptions.Subscriptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class connects to a Bluetooth device once discovered by the scanner and initiates the FIDO authentication and Aperio authentication if required.
 * <p>
 *     The connection state machine has 7 states: Idle, ScanningForeground, ScanningBackground, Connecting, EnablingNotifications, Connected, Disconnected.
 *     Note: Disconnected will always be the next state after Connected.
 *     Going to a disconnected state due to an error closes the connection to the peripheral. Note the implementation of {@link BluetoothConnection#close()}.
 *     This state machine is not thread safe and all interaction with it and with the Bluetooth stack should be handled on the main thread.
 *     The interaction with the Bluetooth stack happens through the Observable data streams, which are posted back onto the main thread using Schedulers.
 * </p>
 */
class DefaultBluetoothConnectionManager implements BluetoothConnectionManager {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultBluetoothConnectionManager.class);

    /**
     * Applied with timeout() to the connectTo stream in the Connecting handler; when it fires,
     * onError sends the machine to Disconnected with an ErrorEstablishingConnection reason that
     * carries no connection.
     */
    private static final long CONNECTION_TIMEOUT = 6_000; // Timeout for establishing the connection to the peripheral.
    /**
     * Covers the whole authenticate() stream started in the Connected handler, separately from the
     * 5,000 ms FIDO limit placed in the options there; when it expires, the timeout error reaches
     * the Disconnected handler through onError.
     */
    private static final long AUTHENTICATION_TIMEOUT = 30_000; // Timeout for the authentication process.
    private static final long SCAN_RESTART_DELAY_SECONDS = 10;
    /**
     * Rate at which we sweep for devices that haven't recently been seen in a scan.
     */
    private static final long EXPIRED_DEVICE_SWEEP_INTERVAL_MILLISECONDS = 3_000;
    /**
     * If devices haven't been seen in a scan in this time they are automatically raised as expired.
     */
    private static final long EXPIRED_DEVICE_TIMEOUT_MILLISECONDS = 5_000;

    /**
     * Throttle reader updates to at most once every ADVERTISEMENT_UPDATE_UI milliseconds.
     * Only perform broadcasting if we haven't broadcast in at least this time.
     */
    private static final long ADVERTISEMENT_UPDATE_UI = 300;

    private final ActivityMonitoringService mActivityMonitoringService;
    private final BluetoothService mBluetoothService;
    private final Context mContext;
    private final FidoService mFidoService;
    private final AperioKeyService mAperioKeyService;
    private final NotificationScheduler mNotificationScheduler;
    private final Environment mEnvironment;
    private final BackgroundBroadcastService mBroadcastService;
    /**
     * Asked whether automatic connections are allowed, and given a one-second backoff after every
     * attempt that reached the Connecting state.
     */
    private final ApplicationState mApplicationState;

    private Subscription mDeviceUnlockedReceiverSubscription;

    /**
     * Changing this through setBluetoothBackgroundScanMode re-evaluates both scanning and the
     * background service; the default ties scanning to an active activity.
     */
    @NonNull
    private BluetoothScanMode mScanMode = BluetoothScanMode.FOREGROUND_ONLY;
    /**
     * Starts in Idle; every transition and its handler are registered in the constructor.
     */
    private final BluetoothStateMachine mStateMachine = new BluetoothStateMachine(State.Idle);

    /**
     * Non-null from the Connecting handler until the Disconnected handler clears it; while it is
     * set, scan results skip auto-connect and connectToDevice throws TransactionInProgress, so at
     * most one reader is contacted at a time.
     */
    private BluetoothConnectionTransaction mCurrentTransaction = null;
    /**
     * Readers seen by the scan, keyed by peripheral ID. Entries are added on a reader's first
     * valid advertisement, refreshed by later ones, removed by the expiry sweep and all cleared by
     * internalDisable; the map is only touched on the main thread.
     */
    private final HashMap<String, PeripheralHandle> mPeripheralHandles = new HashMap<>();

    /**
     * Holds whichever step of the current attempt is in flight: connect, enable notifications or
     * authenticate. Setting the next step replaces the previous one, and the Idle and Disconnected
     * handlers set it empty to cancel the step.
     */
    private final SerialSubscription mReusableSubscription = new SerialSubscription();
    private final SerialSubscription mBluetoothStateSubscription = new SerialSubscription();
    /**
     * Holds the connection's state-change listener from a successful connect until Disconnected,
     * so a drop by the reader becomes a Disconnect event.
     */
    private final SerialSubscription mDisconnectedSubscription = new SerialSubscription();
    /**
     * Holds the running scan; only the Idle handler empties it, so a scan keeps running through
     * Connecting, Connected and Disconnected.
     */
    private final SerialSubscription mBluetoothScanSubscription = new SerialSubscription();
    /**
     * Listeners registered in the constructor for the manager's whole life; dispose releases them
     * together.
     */
    private final CompositeSubscription mLifetimeSubscriptions = new CompositeSubscription();

    /**
     * Stores the subscription to be used for background scan restart.
     */
    private final SerialSubscription mBackgroundScanRestartSubscription = new SerialSubscription();
    /**
     * Stores the subscription to move from an active mode to a background mode once the application enters the background.
     */
    private final SerialSubscription mToBackgroundTimerSubscription = new SerialSubscription();
    /**
     * Stores the subscription once the screen is off to move back to the background mode.
     */
    private final SerialSubscription mScreenOffTimerSubscription = new SerialSubscription();
    /**
     * Wraps the background service, which is started only when
     * evaluateBackgroundBleServiceAndToggle finds a background mode, background scanning available
     * and the manager enabled.
     */
    private final BleServiceWrapper mBleServiceWrapper;

    /**
     * Every expiry sweep is posted here, so it runs on the main thread, the same thread that
     * changes mPeripheralHandles.
     */
    private final Handler mMainLooperHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards against posting the sweep twice: startReaderExpiryTimer posts only while this is
     * false, and stopReaderExpiryTimer resets it.
     */
    private boolean mReaderExpiryTimerEnabled = false;

    /**
     * Periodic sweep that drops readers not refreshed within EXPIRED_DEVICE_TIMEOUT_MILLISECONDS
     * and broadcasts each one as unavailable. It re-posts itself every
     * EXPIRED_DEVICE_SWEEP_INTERVAL_MILLISECONDS as long as the map was non-empty when the tick
     * began.
     */
    private final Runnable readerTimerTickHandler = new Runnable() {
        @Override
        public void run() {
            Util.verifyMainThread();
            long systemTimeNow = System.currentTimeMillis();

            // The entries are copied into an array first, so entries can be removed from the map
            // inside the loop without walking a live iterator over it.
            int entrySetArrSize = mPeripheralHandles.size();
            Map.Entry<String, PeripheralHandle>[] entrySetArr = new Map.Entry[entrySetArrSize];
            mPeripheralHandles.entrySet().toArray(entrySetArr);

            if (entrySetArrSize > 0) {
                for (int i = 0; i < entrySetArrSize; i++) {
                    Map.Entry<String, PeripheralHandle> entry = entrySetArr[i];
                    String key = entry.getKey();
                    PeripheralHandle value = entry.getValue();
                    // Example: a reader last updated at 10,000 ms is kept at 15,000 ms (a gap of
                    // 5,000, which is not greater than the limit) and removed at 15,001 ms. The
                    // last-updated time is only refreshed when scan broadcasts a throttled reader
                    // update.
                    if ((systemTimeNow - value.getLastUpdatedTime()) > EXPIRED_DEVICE_TIMEOUT_MILLISECONDS) {
                        mPeripheralHandles.remove(key);
                        mBroadcastService.broadcastReaderUnavailable(new DefaultReader(value));
                    }
                }
                // The size was read before any removal, so a tick that removes the last reader
                // still re-posts itself; the next tick finds the map empty and stops the timer.
                mMainLooperHandler.postDelayed(this, EXPIRED_DEVICE_SWEEP_INTERVAL_MILLISECONDS);
            } else {
                // With no reader left the sweep ends; a later startReaderExpiryTimer call, for
                // example when scan adds a reader, posts it again.
                stopReaderExpiryTimer();
            }
        }
    };

    /**
     * The states the connection state machine moves through; stringValue gives each one a text
     * form that starts in lower case.
     */
    enum State implements StringValueConvertible {
        Idle, ScanningForeground, ScanningBackground, Connecting, EnablingNotifications, Connected, Disconnected;

        @Override
        public String stringValue() {
            switch (this) {
                case Idle: return "idle";
                case ScanningForeground: return "scanningForeground";
                case ScanningBackground: return "scanningBackground";
                case Connecting: return "connecting";
                case EnablingNotifications: return "enablingNotifications";
                case Connected: return "connected";
                case Disconnected: return "disconnected";
                // Cannot be reached for the seven declared constants; the throw exists because the
                // switch must return or throw on every path.
                default: throw new FatalError("Impossible value for State");
            }
        }
        /**
         * Lists exactly the source states of the ScanForeground transition registered in the
         * constructor, so listeners can check before triggering; it must change together with that
         * transition.
         */
        boolean canTriggerForegroundScan() {

            return this == Idle || this == Disconnected || this == ScanningBackground;
        }
        /**
         * Lists exactly the source states of the ScanBackground transition registered in the
         * constructor; it must change together with that transition.
         */
        boolean canTriggerBackgroundScan() {
            return this == Idle || this == Disconnected || this == ScanningForeground;
        }
    }

    /**
     * Another explicit state machine for scanning support, that is decoupled from the StateMachine concept
     * that powers the connection and authentication logic.
     * It prevents restarting a scan of the same kind that is already running.
     */
    enum ScanningState {
        /**
         * Set by the two scanning handlers and reset to Stopped only by the Idle handler, so it
         * still names the last scan kind while the connection states run.
         */
        ScanningForeground, ScanningBackground, Stopped
    }

    /**
     * Inputs to the state machine. AttemptConnection, EnableNotifications, NotificationsEnabled
     * and Disconnect carry a payload, which the matching handler checks with instanceof.
     */
    enum Event implements StringValueConvertible {
        Stop, ScanForeground, ScanBackground, AttemptConnection, EnableNotifications, NotificationsEnabled, Disconnect;

        @Override
        public String stringValue() {
            switch(this) {
                case Stop: return "stop";
                case ScanForeground: return "scanForeground";
                case ScanBackground: return "scanBackground";
                case AttemptConnection: return "attemptConnection";
                case EnableNotifications: return "enableNotifications";
                case NotificationsEnabled: return "notificationsEnabled";
                case Disconnect: return "disconnect";
                default: throw new FatalError("Impossible value for Event");
            }
        }
    }

    /**
     * Passed to every scan; when the credential service reports a different array, scanning is
     * restarted so the new filter takes effect.
     */
    private int[] mRegisteredFacilityIds;

    /**
     * Set by enable and cleared by disable; it is one of the three conditions for running the
     * background service.
     */
    private boolean mShouldBeEnabled = false;

    /**
     * Length of the auto-connection backoff applied after each attempt in the Disconnected
     * handler.
     */
    private static final long ONE_SECOND_MILLIS = 1000;

    /**
     * Passed unchanged as the ping adjustment in the authentication options.
     */
    private final int mRelayAttackTolerance;

    // When we transition to a scanning state we should always either do a foreground or background scan as per below.
    private ScanningState mScanningState = ScanningState.Stopped;

    /**
     * Tracks how many scans were started recently, to log when Android is likely to prevent a scan.
     */
    private final BluetoothScanTracker mBluetoothScanTracker = new BluetoothScanTracker();

    /* package */ @SuppressWarnings("unchecked")
    DefaultBluetoothConnectionManager(Context context, ActivityMonitoringService activityMonitoringService, BluetoothService bluetoothService, FidoService fidoService,
                                      MobileCredentialService mobileCredentialService, AperioKeyService aperioKeyService, NotificationScheduler notificationScheduler,
                                      Environment environment, BackgroundBroadcastService broadcastService, ApplicationState applicationState, String btScanningPermissionName, PendingIntent stopActionPendingIntent, int relayAttackTolerance) {
        mActivityMonitoringService = activityMonitoringService;
        mBluetoothService = bluetoothService;
        mContext = context;
        mFidoService = fidoService;
        mAperioKeyService = aperioKeyService;
        mNotificationScheduler = notificationScheduler;
        mEnvironment = environment;
        mBroadcastService = broadcastService;
        mApplicationState = applicationState;

        this.mRelayAttackTolerance = relayAttackTolerance;
        mBleServiceWrapper = new BleServiceWrapper(context);

        // The starting facility IDs; later changes arrive through registeredFacilityIdsChanged
        // below.
        mRegisteredFacilityIds = mobileCredentialService.getRegisteredFacilityIds();

        // Register for restart observables.
        mLifetimeSubscriptions.add(mAperioKeyService.getAperioKeyUpdates().subscribe(event -> {
            LOG.debug("Aperio keys changed, restarting BLE scan");
            // A key change restarts scanning by disabling and then re-evaluating, so the new scan
            // starts from Idle and uses the new keys.
            restartScanning();
        }));

        mLifetimeSubscriptions.add(mobileCredentialService.registeredFacilityIdsChanged().subscribe(newRegisteredFacilityIds -> {
            LOG.debug("old facilityIds {} and new facilityIds {}", Arrays.toString(this.mRegisteredFacilityIds), Arrays.toString(newRegisteredFacilityIds));
            // This compares array references, not contents: only the same array instance is
            // ignored, and any other array, even one holding equal IDs, is stored and restarts
            // scanning.
            if (newRegisteredFacilityIds == this.mRegisteredFacilityIds) {
                return;
            }
            this.mRegisteredFacilityIds = newRegisteredFacilityIds;
            restartScanning();
        }));

        // The foreground notification is built only on Android O and later, and only when a
        // permission name was given; it is then handed to the background service wrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && btScanningPermissionName != null) {
            var notification = new ForegroundNotification(btScanningPermissionName, stopActionPendingIntent, R.drawable.ic_ggl_mobile_access_scanning_icon, context.getString(R.string.ggl_foreground_notification_title), context.getColor(R.color.ggl_foreground_notification_color));
            mBleServiceWrapper.setForegroundNotification(notification);
        }

        // Register Screen On/Off Listeners.
        mLifetimeSubscriptions.add(environment.addBroadcastReceiver(Intent.ACTION_SCREEN_ON, (context1, intent1) -> {
            Util.verifyMainThread();
            // Screen-on first cancels any pending screen-off re-evaluation, then decides whether
            // to scan.
            mScreenOffTimerSubscription.set(Subscriptions.empty());

            // Only the screen-on background mode reacts here; canTriggerForegroundScan keeps the
            // event from being fired in connection states, where no ScanForeground transition is
            // defined.
            if (this.mScanMode == BluetoothScanMode.BACKGROUND_SCREEN_ON && this.mStateMachine.getCurrentState().canTriggerForegroundScan()) {
                triggerScan(Event.ScanForeground);
            }
        }));

        mLifetimeSubscriptions.add(environment.addBroadcastReceiver(Intent.ACTION_SCREEN_OFF, (context1, intent1) -> {
            Util.verifyMainThread();
            if (this.mScanMode != BluetoothScanMode.BACKGROUND_SCREEN_ON) {
                return;
            }

            // Other modes ignore screen-off. In the screen-on mode the state is re-evaluated after
            // 10 seconds; if there is then no active activity and the screen is still off,
            // triggerScanBasedOnScreenState falls through to internalDisable.
            mScreenOffTimerSubscription.set(
                    Observable.timer(10, TimeUnit.SECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                    .subscribe(rawValue -> triggerScanBasedOnScreenState())
            );
        }));

        mLifetimeSubscriptions.add(mActivityMonitoringService.applicationEnteredForeground().subscribe(activity -> {
            Util.verifyMainThread();
            // Coming back to the foreground cancels any pending switch to background scanning
            // before the service and the scan are re-evaluated.
            mToBackgroundTimerSubscription.set(Subscriptions.empty());
            evaluateBackgroundBleServiceAndToggle();
            // The screen-on background mode is excluded here because the screen broadcasts above
            // drive its foreground scans.
            if (mStateMachine.getCurrentState().canTriggerForegroundScan() && mScanMode != BluetoothScanMode.BACKGROUND_SCREEN_ON) {
                triggerScan(Event.ScanForeground);
            }
        }));

        mLifetimeSubscriptions.add(mActivityMonitoringService.applicationEnteredBackground().subscribe(activity -> {

            // Each scheduled switch fires 10 seconds later and is held in
            // mToBackgroundTimerSubscription, which the foreground listener and the Connecting
            // handler cancel.
            switch (mScanMode) {
                case BACKGROUND_BALANCED:
                case BACKGROUND_OPPORTUNISTIC:
                case BACKGROUND_LOW_LATENCY:
                case BACKGROUND_LOW_POWER:
                    // Switch to ScanBackground 10 seconds after the application entered the background.
                    mToBackgroundTimerSubscription.set(
                            Observable.timer(10, TimeUnit.SECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                            .subscribe(rawValue -> {
                                StateMachine<State, Event> stateMachine = mStateMachine;
                                // The state is checked when the timer fires, not when it was
                                // scheduled, so a connection started in the meantime is not
                                // interrupted.
                                if (stateMachine.getCurrentState().canTriggerBackgroundScan()) {
                                    triggerScan(Event.ScanBackground);
                                }
                            })
                        );
                        break;
                // Foreground-only mode re-evaluates after 10 seconds. With no active activity, the
                // result depends on whether isBackgroundMode holds for the mode: a background scan
                // if it does, internalDisable if not.
                case FOREGROUND_ONLY:
                    mToBackgroundTimerSubscription.set(Observable.timer(10, TimeUnit.SECONDS, Clock.wrap(AndroidMainThreadScheduler.instance())).subscribe(rawValue -> triggerScanBasedOnScreenState()));
                // Modes not listed above, such as BACKGROUND_SCREEN_ON, schedule nothing on
                // entering the background.
                default:
                    break;
            }
        }));

        // Any change in mobile access state re-runs both the scan decision and the background
        // service decision on the main thread.
        mLifetimeSubscriptions.add(mEnvironment.mobileAccessStatesChanged().observeOn(Clock.wrap(AndroidMainThreadScheduler.instance())).subscribe(ignored -> {
            triggerScanBasedOnScreenState();
            evaluateBackgroundBleServiceAndToggle();
        }));

        // One stopwatch shared by every attempt: the Connecting handler starts it and the
        // authentication result finishes it, so it measures from connect to result.
        StopWatch totalTimeForAttemptFlow = new StopWatch();

        // Idle can be reached only from Disconnected with Stop, which is why internalDisable
        // disconnects first. Resetting mScanningState to Stopped here is what lets the next
        // scanning handler start a fresh scan.
        mStateMachine.transitionTo(State.Idle)
                .from(State.Disconnected).withEvent(Event.Stop).handler((rawValue, previous) -> {
                    LOG.info("Idle");
                    Util.verifyMainThread();

                    mScanningState = ScanningState.Stopped;

                    mReusableSubscription.set(Subscriptions.empty());
                    mBluetoothScanSubscription.set(Subscriptions.empty());
                })
                .transitionTo(State.ScanningForeground).from(State.ScanningBackground, State.Idle, State.Disconnected).withEvent(Event.ScanForeground)
                .handler((rawValue, previous) -> {
                    LOG.info("Scanning Foreground. Came from {}", previous);
                    Util.verifyMainThread();

                    // This early return keeps a scan that is already running, for example when the
                    // machine comes back from Disconnected after an attempt, because the scan
                    // subscription was never cleared.
                    if (mScanningState == ScanningState.ScanningForeground) {
                        return;
                    }
                    this.mScanningState = ScanningState.ScanningForeground;

                    startReaderExpiryTimer();

                    // Foreground scans always use FOREGROUND_ONLY, whatever mScanMode is.
                    scan(BluetoothScanMode.FOREGROUND_ONLY);
                })
                .transitionTo(State.ScanningBackground).from(State.ScanningForeground, State.Idle, State.Disconnected).withEvent(Event.ScanBackground)
                .handler((rawValue, previous) -> {
                    LOG.info("Scanning Background. Came from {}", previous);
                    Util.verifyMainThread();
                    // Same guard as for foreground; a move from ScanningForeground passes it and
                    // replaces the running scan with one in mScanMode.
                    if (mScanningState == ScanningState.ScanningBackground) {
                        return;
                    }
                    this.mScanningState = ScanningState.ScanningBackground;

                    startReaderExpiryTimer();

                    // Only this handler arms the 28-minute restart timer, and only the
                    // Disconnected handler cancels it.
                    setBackgroundScanRestartTimer();

                    scan(this.mScanMode);
                })
                .transitionTo(State.Connecting).from(State.ScanningForeground, State.ScanningBackground).withEvent(Event.AttemptConnection)
                .handler((rawValue, previous) -> {
                    LOG.info("Connecting. Came from {}", previous);
                    Util.verifyMainThread();

                    // The payload must be the transaction built by connectToDevice; anything else
                    // is treated as a fatal programming error.
                    if (!(rawValue instanceof BluetoothConnectionTransaction)) {
                        throw new FatalError("Call to attemptConnection without specifying a BluetoothConnectionTransaction");
                    }
                    mCurrentTransaction = (BluetoothConnectionTransaction) rawValue;

                    final PeripheralHandle handle = mCurrentTransaction.getHandle();
                    final AuthenticationRequest request = mCurrentTransaction.getRequest();

                    final BluetoothPeripheral peripheral = handle.getPeripheral();

                    final ConnectReason connectReason = request.getConnectReason();

                    // Bundles the connect reason, action, reader parameters and service UUID that
                    // the Bluetooth service receives with the connect request.
                    final BluetoothAssociatedConnectionData connectionData = new BluetoothAssociatedConnectionData(
                            connectReason,
                            request.getAction(),
                            handle.getBluetoothReaderParameters(),
                            handle.getServiceUuid()
                    );

                    final StopWatch connectionStopWatch = new StopWatch();

                    // We're connecting, so stop these timers.
                    mToBackgroundTimerSubscription.set(Subscriptions.empty());
                    // Readers do not expire while an attempt runs; the sweep resumes on a later
                    // startReaderExpiryTimer call that finds readers in the map.
                    stopReaderExpiryTimer();
                    totalTimeForAttemptFlow.start();

                    final DefaultReader reader = new DefaultReader(handle);
                    // Listeners see CONNECTING with the full reader details before the link
                    // exists.
                    mBroadcastService.broadcastDeviceConnectionStateChanged(reader, connectReason, ReaderConnectionState.CONNECTING, null);

                    // The connect stream is limited to CONNECTION_TIMEOUT, and either outcome
                    // moves the machine on, to EnablingNotifications or to Disconnected.
                    mReusableSubscription.set(mBluetoothService.connectTo(handle, connectionData)
                            .timeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                            .subscribe(new NextErrorSubscriber<>() {
                                @Override
                                public void onNext(BluetoothConnection bluetoothConnection) {
                                    LOG.info("Connected in: {} ms", connectionStopWatch.finish());

                                    // Drops the connect stream and its timeout now that the link
                                    // exists, so the timeout can no longer fire against a live
                                    // connection.
                                    mReusableSubscription.set(Subscriptions.empty());

                                    // Watches the link for the rest of the attempt; a Disconnected
                                    // report becomes a RemoteClose error, which the Disconnected
                                    // handler closes and broadcasts.
                                    mDisconnectedSubscription.set(
                                            bluetoothConnection.getBluetoothStateChanges()
                                            .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                                            .subscribe(bluetoothState -> {
                                                if (bluetoothState == BluetoothConnection.State.Disconnected) {
                                                    LOG.debug("Disconnected Event:{}", peripheral);
                                                    mStateMachine.triggerDisconnect(new DisconnectReason.Error(new DisconnectError.RemoteClose(), bluetoothConnection));
                                                }
                                            })
                                    );

                                    // Triggered only after the listener above is in place, so a
                                    // drop during notification setup is still caught.
                                    mStateMachine.triggerEnableNotifications(bluetoothConnection);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    LOG.error("Connection failed in: {} ms", connectionStopWatch.finish());
                                    // No connection exists yet, so the error carries null and the
                                    // Disconnected handler has nothing to close.
                                    mStateMachine.triggerDisconnect(new DisconnectReason.Error(new DisconnectError.ErrorEstablishingConnection(e), null));
                                }
                            }));
                })
                .transitionTo(State.EnablingNotifications).from(State.Connecting).withEvent(Event.EnableNotifications)
                .handler((rawValue, previous) -> {

                    LOG.debug("Enabling Notifications");
                    Util.verifyMainThread();

                    StopWatch stopWatch = new StopWatch();

                    // The payload must be the connection passed on by the connect step.
                    if (!(rawValue instanceof BluetoothConnection)) {
                        throw new FatalError("No connection passed to .enablingNotifications state");
                    }
                    final BluetoothConnection bluetoothConnection = (BluetoothConnection) rawValue;

                    // Replaces the connect step in the shared slot. Success triggers
                    // NotificationsEnabled with the same connection; failure disconnects and
                    // carries the connection so it gets closed.
                    mReusableSubscription.set(
                            bluetoothConnection.enableNotifications()
                            .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()))
                            .subscribe(new NextErrorSubscriber<>() {
                                @Override
                                public void onNext(Void aVoid) {
                                    LOG.info("Enabled notifications in: {} ms", stopWatch.finish());
                                    mStateMachine.trigger(Event.NotificationsEnabled, bluetoothConnection);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    LOG.error("Enabled notifications failed in: {} ms", stopWatch.finish(), e);
                                    mStateMachine.triggerDisconnect(new DisconnectReason.Error(e, bluetoothConnection));
                                }
                            })
                    );
                }
                )
                .transitionTo(State.Connected).from(State.EnablingNotifications).withEvent(Event.NotificationsEnabled)
                .handler((rawValue, previous) -> {
                    LOG.debug("Notifications Enabled");
                    Util.verifyMainThread();

                    if (!(rawValue instanceof BluetoothConnection)) {
                        throw new FatalError("Call to notifications enabled without specifying a connection");
                    }
                    final BluetoothConnection bluetoothConnection = (BluetoothConnection) rawValue;
                    // The transaction set in Connecting must still be present, otherwise the
                    // handler throws a fatal error.
                    BluetoothConnectionTransaction transaction = mCurrentTransaction;
                    if (transaction == null) {
                        throw new FatalError("Call to notifications enabled without specifying a BluetoothConnectionTransaction");
                    }

                    // The reader is looked up again by the connection's device ID to get the
                    // handle held in the map.
                    PeripheralHandle handle = mPeripheralHandles.get(bluetoothConnection.getDeviceId());
                    // If the reader has left the map in the meantime, the attempt ends as an
                    // Unexpected error instead of going on to authenticate.
                    if (handle == null) {
                        mStateMachine.triggerDisconnect(new DisconnectReason.Error(new ReaderConnectionError.Unexpected("Call to notifications enabled with specifying a handle"), bluetoothConnection));
                        return;
                    }
                    DefaultReader reader = new DefaultReader(handle);
                    mBroadcastService.broadcastDeviceConnectionStateChanged(reader, transaction.getConnectReason(), ReaderConnectionState.CONNECTED, null);

                    // Options for the vendor authentication process: a FIDO step limited to 5,000
                    // ms, the relay-attack ping adjustment, the FIDO service, the reader and the
                    // key service. The process itself is chosen by the reader's service UUID.
                    int timeoutMillis = 5_000;
                    VendorAuthenticationProcessOptions options = new VendorAuthenticationProcessOptions();
                    GallagherAuthenticationProcessOptions.addFidoTimeoutMilliseconds(options, timeoutMillis);
                    GallagherAuthenticationProcessOptions.addPingAdjustment(options, mRelayAttackTolerance);
                    GallagherAuthenticationProcessOptions.addFidoService(options, mFidoService);
                    GallagherAuthenticationProcessOptions.addReader(options, reader);
                    AperioAuthenticationProcessOptions.addAperioKeyService(options, mAperioKeyService);

                    // The whole authentication runs under AUTHENTICATION_TIMEOUT. A result
                    // disconnects with Ok and an error disconnects with Error; both paths finish
                    // the shared stopwatch.
                    mReusableSubscription.set(VendorBluetoothService.getAuthenticationProcess(handle.getServiceUuid(), mContext, bluetoothConnection, options).authenticate()
                            .timeout(AUTHENTICATION_TIMEOUT, TimeUnit.MILLISECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                            .subscribe(new NextErrorSubscriber<>() {
                                @Override
                                public void onNext(AuthenticationResult result) {
                                    LOG.info("Overall access attempt completed in: {} ms", totalTimeForAttemptFlow.finish());
                                    mStateMachine.triggerDisconnect(new DisconnectReason.Ok(result, bluetoothConnection));
                                }

                                @Override
                                public void onError(Throwable e) {
                                    LOG.error("Overall access attempt failed in: {} ms", totalTimeForAttemptFlow.finish(), e);
                                    mStateMachine.triggerDisconnect(new DisconnectReason.Error(e, bluetoothConnection));
                                }
                            })
                    );
                })
                .transitionTo(State.Disconnected).from(State.ScanningForeground, State.ScanningBackground, State.Connecting, State.EnablingNotifications, State.Connected).withEvent(Event.Disconnect)
                .handler((rawValue, previous) -> {

                    LOG.debug("Disconnected. Came from {}", previous);
                    Util.verifyMainThread();

                    // Every path into Disconnected must supply a DisconnectReason; the
                    // triggerDisconnect helper keeps that typed.
                    if (!(rawValue instanceof DisconnectReason)) {
                        throw new FatalError("Call to disconnect without specifying a disconnectReason");
                    }
                    final DisconnectReason disconnectReason = (DisconnectReason) rawValue;

                    // Cancels the state listener, the current step and the background restart
                    // timer, but not the scan subscription, so an existing scan survives into the
                    // next scanning state.
                    mDisconnectedSubscription.set(Subscriptions.empty());
                    mBluetoothStateSubscription.set(Subscriptions.empty());

                    mReusableSubscription.set(Subscriptions.empty());

                    mBackgroundScanRestartSubscription.set(Subscriptions.empty());

                    BluetoothConnectionTransaction transaction = mCurrentTransaction;
                    // A null transaction means the machine left a scanning state with no attempt
                    // running, for example on disable; in that case nothing about a reader is
                    // broadcast.
                    if (transaction != null) {
                        // Ensure new transactions can happen.
                        mCurrentTransaction = null;

                        // For debouncing rapid connection attempts.
                        mApplicationState.backoffAutoConnectionsFor(ONE_SECOND_MILLIS);

                        DefaultReader reader = new DefaultReader(transaction.getHandle());
                        if (disconnectReason instanceof DisconnectReason.Ok) {
                            DisconnectReason.Ok reason = (DisconnectReason.Ok)rawValue;
                            LOG.debug("Disconnected due to OK result: {}", reason.authenticationResult);
                            // A successful attempt puts the reader on the auto-connect deny list,
                            // so staying near the reader does not trigger another attempt at once.
                            this.mBluetoothService.addReaderIdToAutoConnectDenyList(transaction.getHandle().getPeripheral().getId());
                            mBroadcastService.broadcastDeviceConnectionStateChanged(reader, transaction.getRequest().getConnectReason(), ReaderConnectionState.DISCONNECTED, reason.authenticationResult);
                        } else if (disconnectReason instanceof DisconnectReason.Error) {
                            DisconnectReason.Error reason = (DisconnectReason.Error)rawValue;
                            Throwable disconnectError = reason.error;
                            LOG.error("Disconnected due to error", disconnectError);
                            // Error paths close the connection when one exists; connect failures
                            // carry none.
                            if (disconnectReason.connection != null) {
                                disconnectReason.connection.close();
                            }
                            // The error is mapped to a reader error, which is broadcast, and to a
                            // decision on whether the reader should be backed off.
                            ReaderConnectionErrorResult map = DefaultFidoService.parseFidoError(disconnectError);

                            mBroadcastService.broadcastDeviceConnectionStateChanged(reader, transaction.getConnectReason(), ReaderConnectionState.DISCONNECTED, map.getError());

                            if (map.shouldBackoffReader()) {
                                this.mBluetoothService.addReaderIdToAutoConnectDenyList(transaction.getHandle().getPeripheral().getId());
                            }
                        } else if (disconnectReason instanceof DisconnectReason.Disabled) {
                            // Disabled comes from internalDisable and is reported to listeners as
                            // a BluetoothDisabled error.
                            mBroadcastService.broadcastDeviceConnectionStateChanged(reader, transaction.getRequest().getConnectReason(), ReaderConnectionState.DISCONNECTED, new ReaderConnectionError.BluetoothDisabled());
                        } else {
                            throw new FatalError("Did not receive a valid DisconnectReason with Disconnect event");
                        }
                    }

                    // Stop when disabled or when Bluetooth is off, there is no point continuing the scan.
                    if (disconnectReason instanceof DisconnectReason.Disabled || !mEnvironment.isBluetoothEnabled()) {
                        mStateMachine.trigger(Event.Stop);
                        return;
                    }

                    // Otherwise scanning resumes according to screen and activity; the current
                    // state is Disconnected, which both scan transitions accept.
                    triggerScanBasedOnScreenState();
                });
    }

    /**
     * Going through internalDisable brings the machine back to Idle and resets mScanningState, so
     * the scan decision that follows starts a new scan with the current facility IDs and keys
     * instead of keeping the old one.
     */
    private void restartScanning() {
        internalDisable();
        triggerScanBasedOnScreenState();
    }

    /**
     * Starts or replaces the scan in mBluetoothScanSubscription and handles each advertisement.
     * New readers are added and broadcast; known readers are refreshed, broadcast at most once per
     * ADVERTISEMENT_UPDATE_UI, and checked for automatic connection.
     */
    private void scan(final BluetoothScanMode scanMode) {
        startReaderExpiryTimer();

        this.mBluetoothScanTracker.onBluetoothScanTriggered();
        int scanCountOfInterest = this.mBluetoothScanTracker.getRecentScanCount();

        // Example: if the tracker reports 6 recent scans, the count is logged at info level; at 5
        // or fewer it is logged at debug level.
        if (scanCountOfInterest > 5) {
            LOG.info("{} scans in the last 30 seconds. This scan is likely to be prevented by Android", scanCountOfInterest);
        } else {
            LOG.debug("{} scans in the last 30 seconds", scanCountOfInterest);
        }

        mBluetoothScanSubscription.set(
                mBluetoothService.scan(mRegisteredFacilityIds, scanMode)
                .subscribe(advertisementData -> {
                    Util.verifyMainThread();

                    PeripheralHandle handle = mPeripheralHandles.get(advertisementData.getPeripheral().getId());

                    // Advertisements missing reader parameters or a service UUID are dropped
                    // before the map changes, since the connect and authentication steps need
                    // both.
                    if (advertisementData.getBluetoothReaderParameters() == null || advertisementData.getServiceUUID() == null) {
                        LOG.error("AdvertisementData doesn't contain BluetoothReaderParameters - {} or ServiceUUID - {}", advertisementData.getBluetoothReaderParameters(), advertisementData.getServiceUUID());
                        return;
                    }
                    if (handle == null) {
                        BluetoothPeripheral bluetoothPeripheral = advertisementData.getPeripheral();
                        String deviceName = advertisementData.getDeviceName();
                        // A new reader falls back to the peripheral's own name when the
                        // advertisement carries none.
                        if (deviceName == null) {
                            deviceName = bluetoothPeripheral.getName();
                        }
                        PeripheralHandle peripheralHandle = new PeripheralHandle(advertisementData.getPathLoss(),
                                deviceName,
                                bluetoothPeripheral.getId(),
                                advertisementData.getServiceUUID(),
                                bluetoothPeripheral,
                                advertisementData.getBluetoothReaderParameters());

                        // The reader is broadcast before it is stored, and the expiry timer is
                        // started after the put, so the timer's non-empty check succeeds.
                        mBroadcastService.broadcastReaderUpdate(new DefaultReader(peripheralHandle));

                        mPeripheralHandles.put(peripheralHandle.getId(), peripheralHandle);

                        startReaderExpiryTimer();
                        return;
                    } else {
                        String newName = advertisementData.getDeviceName();
                        // For a known reader, an advertisement without a name stores an empty
                        // string as the name.
                        if (newName == null) {
                            newName = "";
                        }

                        handle.setPathLoss(advertisementData.getPathLoss());
                        handle.setName(newName);
                        handle.setRssi(advertisementData.getRssi());
                        handle.setBluetoothReaderParameters(advertisementData.getBluetoothReaderParameters());

                        DefaultReader reader = new DefaultReader(handle);
                        long currentTimeMillis = System.currentTimeMillis();
                        // Example: last update at 1,000 ms, with advertisements at 1,250 and
                        // 1,301. The gap of 250 is not above 300, so nothing is sent; the gap of
                        // 301 is, and the time becomes 1,301. This same time drives the expiry
                        // sweep.
                        if (currentTimeMillis - handle.getLastUpdatedTime() > ADVERTISEMENT_UPDATE_UI) {
                            mBroadcastService.broadcastReaderUpdate(reader);
                            handle.setLastUpdatedTime(currentTimeMillis);
                        }

                        BluetoothReaderParameters readerParameters = advertisementData.getBluetoothReaderParameters();

                        AuthenticationRequest request = new AuthenticationRequest(ConnectReason.AUTO, ReaderAction.requestAccess);
                        double pathLoss = advertisementData.getPathLoss();

                        // Auto-connect checks run in order and any failure returns silently: no
                        // attempt in progress, the advertisement allows auto-connect, path loss at
                        // most the reader's threshold and above zero, then the app-state check.
                        if (mCurrentTransaction != null) {
                            return;
                        }
                        if (!advertisementData.allowedToAutoConnect()) {
                            return;
                        }
                        // Example: with a threshold of 70, a path loss of 65 or 70 passes, while
                        // 71 or 0 is rejected.
                        if (pathLoss > readerParameters.getAutoConnectPathLoss()) {
                            return;
                        }
                        if (pathLoss <= 0.0) {
                            return;
                        }
                        if (!mApplicationState.isBleAutoConnectAllowed(readerParameters.isNfcEnabled())) {
                            // Automatic connections are not allowed, intentionally not logged.
                            return;
                        }
                        // The ID belongs to a handle already in the map and no transaction is in
                        // progress, so neither checked exception should arise; a reader that needs
                        // a second factor may take the unlock-notification path instead.
                        try {
                            connectToDevice(reader.getId(), request);
                        } catch (ReaderConnectionError error) {
                            throw new FatalError("This should not happen because the reader has just been added", error);
                        }
                        return;
                    }
                }, error -> {
                    // A scan error broadcasts SCAN_FAILED and disables scanning, which returns the
                    // machine to Idle.
                    LOG.error(error.toString());
                    mBroadcastService.broadcastConnectionManagerState("SCAN_FAILED");
                    internalDisable();
                })
        );
    }

    private void setBackgroundScanRestartTimer() {
        Util.verifyMainThread();
        // Every 28 minutes while this subscription lives, scan runs again in the current mode if
        // that is still a background mode. mScanningState is left as it is, so the scan is
        // replaced directly.
        mBackgroundScanRestartSubscription.set(
            Observable.interval(28L, TimeUnit.MINUTES, Clock.wrap(AndroidMainThreadScheduler.instance()))
            .subscribe(tick -> {
                startReaderExpiryTimer();
                if (!this.mScanMode.isBackgroundMode()) {
                    return;
                }

                LOG.info("Restarting scan");
                scan(this.mScanMode);
        }));
    }

    private void startReaderExpiryTimer() {
        Util.verifyMainThread();
        boolean noReaders = mPeripheralHandles.isEmpty();
        // Posts the first sweep only when there is at least one reader and no sweep is pending, so
        // repeated calls do not stack callbacks. Example: two new readers in one scan post a
        // single sweep.
        if (!(noReaders || mReaderExpiryTimerEnabled)) {
            mReaderExpiryTimerEnabled = true;
            mMainLooperHandler.postDelayed(readerTimerTickHandler, EXPIRED_DEVICE_SWEEP_INTERVAL_MILLISECONDS);
        }
    }

    private void stopReaderExpiryTimer() {
        Util.verifyMainThread();
        if (mReaderExpiryTimerEnabled) {
            // removeCallbacksAndMessages(null) clears everything posted to mMainLooperHandler; in
            // this class only the sweep is posted there.
            mMainLooperHandler.removeCallbacksAndMessages(null);
            mReaderExpiryTimerEnabled = false;
        }
    }

    private void triggerScan(Event intendedScanEvent) {
        Util.verifyMainThread();

        // && binds tighter than ||, so this reads as a foreground request while already
        // ScanningForeground, or a background request while already ScanningBackground.
        if (intendedScanEvent == Event.ScanForeground && this.mStateMachine.getCurrentState() == State.ScanningForeground || intendedScanEvent == Event.ScanBackground && this.mStateMachine.getCurrentState() == State.ScanningBackground) {
            LOG.debug("triggerScan called with {} but state machine is already {}. Returning.", intendedScanEvent, this.mStateMachine.getCurrentState());
            return;
        }

        LOG.debug("TriggerSpecificScan. IntendedScanEvent - {} Current State - {}. inForeground - {}. mScanMode - {}. isBackgroundLocationPermissionsEnabled - {} isBluetoothScanningAvailable - {}", intendedScanEvent, this.mStateMachine.getCurrentState(), this.mActivityMonitoringService.hasActiveActivity(), this.mScanMode, this.mEnvironment.isBackgroundLocationPermissionsEnabled(), this.mEnvironment.isBluetoothScanningAvailable());
        // Preconditions checked before firing: scanning must be available. A foreground scan also
        // needs an active activity (not required in the screen-on mode) and the screen on; a
        // background scan needs background location permission.
        if (intendedScanEvent == Event.ScanForeground || intendedScanEvent == Event.ScanBackground) {
            if (!this.mEnvironment.isBluetoothScanningAvailable()) {
                LOG.debug("Cannot scan as Bluetooth scanning is not available");
                return;
            }
            if (intendedScanEvent == Event.ScanForeground && (!this.mActivityMonitoringService.hasActiveActivity() && this.mScanMode != BluetoothScanMode.BACKGROUND_SCREEN_ON)) {
                LOG.debug("Cannot scan in foreground as there is no active activity");
                return;
            }

            // Background scans require background location permissions.
            if (intendedScanEvent == Event.ScanForeground) {
                if (!this.mEnvironment.isScreenOn()) {
                    LOG.debug("Not scanning in foreground as screen is off");
                    return;
                }
                this.mStateMachine.trigger(Event.ScanForeground);
            } else {
                if (!this.mEnvironment.isBackgroundLocationPermissionsEnabled()) {
                    LOG.debug("Not scanning in background as location permissions are not enabled");
                    return;
                }
                this.mStateMachine.trigger(Event.ScanBackground);
            }
            // ENABLED is broadcast after either trigger.
            this.mBroadcastService.broadcastConnectionManagerState("ENABLED");
            return;
        }
        // Every caller in this class passes one of the two scan events, so this is reached only
        // through a programming error.
        throw new FatalError("Invalid scan event: " + intendedScanEvent);
    }

    private void evaluateBackgroundBleServiceAndToggle() {
        // Starts the background service only when the mode is a background mode, background
        // scanning is available and the manager is enabled; every other combination stops it.
        if (mScanMode.isBackgroundMode() && mEnvironment.isBackgroundBluetoothScanningAvailable() && mShouldBeEnabled) {
            mBleServiceWrapper.start();
        } else {
            mBleServiceWrapper.stop();
        }
    }

    /**
     * The single place that picks the scan kind from current conditions. During Connecting,
     * EnablingNotifications and Connected it does nothing, because the Disconnected handler calls
     * it again when the attempt ends.
     */
    private void triggerScanBasedOnScreenState() {
        Util.verifyMainThread();

        LOG.debug("TriggerScanBasedOnScreenState. Current State - {}. inForeground - {}. mScanMode - {}. isBackgroundLocationPermissionsEnabled - {} isBluetoothScanningAvailable - {}", this.mStateMachine.getCurrentState(), this.mActivityMonitoringService.hasActiveActivity(), this.mScanMode, this.mEnvironment.isBackgroundLocationPermissionsEnabled(), this.mEnvironment.isBluetoothScanningAvailable());

        switch (this.mStateMachine.getCurrentState()) {
            case Connecting:
            case EnablingNotifications:
            case Connected:
                break;
            default:
                // Example: BACKGROUND_SCREEN_ON with no active activity and the screen off fails
                // both branches below and reaches internalDisable; with the screen on it takes the
                // foreground branch.
                if (this.mActivityMonitoringService.hasActiveActivity() || this.mScanMode == BluetoothScanMode.BACKGROUND_SCREEN_ON && this.mEnvironment.isScreenOn()) {
                    triggerScan(Event.ScanForeground);
                    break;
                } else if (this.mScanMode.isBackgroundMode() && this.mScanMode != BluetoothScanMode.BACKGROUND_SCREEN_ON) {
                    triggerScan(Event.ScanBackground);
                    return;
                } else {
                    internalDisable();
                    return;
                }
        }
    }

    @Override
    public void setBluetoothConnectionSensitivity(@NonNull BluetoothConnectionSensitivity connectionSensitivity) {
        mBluetoothService.setBluetoothConnectionSensitivity(connectionSensitivity);
    }

    @NonNull
    @Override
    public BluetoothScanMode getBluetoothBackgroundScanMode() {
        return this.mScanMode;
    }

    public boolean isBackgroundBleServiceRunning() {
        return mBleServiceWrapper.isStarted();
    }

    @Override
    public void setBluetoothBackgroundScanMode(@NonNull BluetoothScanMode scanMode) {

        // Scanning is re-evaluated only when the mode actually changes, but the background service
        // is re-evaluated on every call.
        if (this.mScanMode != scanMode) {
            this.mScanMode = scanMode;
            triggerScanBasedOnScreenState();
        }
        evaluateBackgroundBleServiceAndToggle();
    }

    @Override
    public void dispose() {
        // disable runs first, so the machine reaches Idle and readers are broadcast as unavailable
        // while the listeners still exist; then the lifetime listeners and the state machine are
        // released.
        disable();
        mLifetimeSubscriptions.unsubscribe();
        if (mDeviceUnlockedReceiverSubscription != null) {
            mDeviceUnlockedReceiverSubscription.unsubscribe();
            mDeviceUnlockedReceiverSubscription = null;
        }
        mStateMachine.dispose();
    }

    @Override
    public void enable() {
        Util.verifyMainThread();
        // The flag is set before the service is evaluated, because the evaluation reads it.
        mShouldBeEnabled = true;
        evaluateBackgroundBleServiceAndToggle();
        triggerScanBasedOnScreenState();
    }

    @Override
    public void disable() {
        Util.verifyMainThread();
        // The flag is cleared first, so the service check that follows stops the background
        // service.
        mShouldBeEnabled = false;
        internalDisable();
        evaluateBackgroundBleServiceAndToggle();
    }

    private void internalDisable() {
        // Brings the machine to Idle from any state. Idle returns at once, Disconnected goes
        // straight to Stop, and every other state is disconnected with Disabled, whose handler
        // triggers Stop; after that, all readers are removed and broadcast as unavailable.
        State currentState = mStateMachine.getCurrentState();

        if (currentState == State.Idle) {
            LOG.debug("internalDisable but the state is Idle so returning");
            return;
        }

        if (currentState == State.Disconnected) {
            LOG.debug("internalDisable but the state is Disconnected so stopping and returning");
            mStateMachine.trigger(Event.Stop);
            return;
        }

        mBroadcastService.broadcastConnectionManagerState("DISABLED");

        mStateMachine.triggerDisconnect(new DisconnectReason.Disabled(null));

        // The handles are copied before the map is cleared so each one can still be broadcast.
        ArrayList<PeripheralHandle> handles = new ArrayList<>(mPeripheralHandles.values());
        mPeripheralHandles.clear();

        for (PeripheralHandle handle : handles) {
            mBroadcastService.broadcastReaderUnavailable(new DefaultReader(handle));
        }
    }

    /**
     * Currently used only when the connection is initiated via the connectToDevice method.
     *
     * @param peripheralId reader device ID
     * @return a barebones Reader instance
     */
    private static Reader createSkeletonReader(@NonNull final String peripheralId) {
        // Only the ID is real; the name is empty, and the parcel holds the ID followed by that
        // empty name. It is used for the INITIALISING broadcast in connectToDevice.
        return new Reader() {
            @NonNull
            @Override
            public String getId() {
                return peripheralId;
            }

            @Nullable
            @Override
            public String getName() {
                return "";
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(getId());
                dest.writeString(getName());
            }

            @Override
            public int describeContents() {
                return 0;
            }
        };
    }

    @Override
    public void connectToDevice(@NonNull final String peripheralId, @NonNull final AuthenticationRequest request) throws ReaderConnectionError {
        LOG.info("connectToDevice called");
        final Reader reader = createSkeletonReader(peripheralId);
        final PeripheralHandle handle = mPeripheralHandles.get(peripheralId);

        // The reader must have been seen by a scan and not expired; otherwise ReaderUnavailable is
        // thrown before anything is broadcast.
        if (handle == null) {
            throw new ReaderConnectionError.ReaderUnavailable(peripheralId);
        }

        if (mCurrentTransaction != null) {
            throw new ReaderConnectionError.TransactionInProgress();
        }

        ReaderAttributes readerAttributes = new DefaultReader(handle);
        // The connection starts at once unless the reader requires a second factor and the
        // environment also needs a notification for it; in that case an unlock notification is
        // scheduled first.
        if ((!readerAttributes.isSecondFactorRequired()) || (!this.mEnvironment.needNotificationToLaunchForTwoFactor(ConnectionType.BLE))) {
           mBroadcastService.broadcastDeviceConnectionStateChanged(reader, request.getConnectReason(),ReaderConnectionState.INITIALISING, null);
           mStateMachine.triggerConnection(new BluetoothConnectionTransaction(handle, request));
        }
        else {
            // Whether a notification is needed is checked again on subscribe. A declined unlock
            // becomes UnlockRequired, and an accepted one emits a single value and completes.
            Observable.unsafeCreate((Observable.OnSubscribe<Void>) subscriber -> {
                if (mEnvironment.needNotificationToLaunchForTwoFactor(ConnectionType.BLE)) {
                    mNotificationScheduler.scheduleUnlockNotification(readerAttributes, didUnlock -> {
                        if (!didUnlock) {
                            subscriber.onError(new ReaderConnectionError.UnlockRequired());
                        } else {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }).subscribe(new NextErrorSubscriber<>() {
                @Override
                public void onError(@NonNull Throwable e) {
                    if (e instanceof ReaderConnectionError.UnlockRequired) {
                        // UnlockRequired is broadcast as a disconnect for this reader; any other
                        // error type is treated as fatal.
                        mBroadcastService.broadcastDeviceConnectionStateChanged(readerAttributes, request.getConnectReason(), ReaderConnectionState.DISCONNECTED, (ReaderConnectionError)e);
                    } else {
                        throw new FatalError("unlockedSource received error of incorrect type!", e);
                    }
                }

                @Override
                public void onNext(Void unused) {
                    try {
                        // After unlock the whole method runs again, repeating every check above; a
                        // reader that has gone, or an attempt started meanwhile, is only logged.
                        connectToDevice(peripheralId, request);
                    } catch (ReaderConnectionError connectError) {
                        LOG.error("connectToDevice failed after unlock", connectError);
                    }
                }
            });
        }
    }

    /**
     * Typed helpers that pair each payload-carrying event with the object its handler checks for.
     */
    protected static final class BluetoothStateMachine extends StateMachine<State, Event> {

        BluetoothStateMachine(State initialState) {
            super(initialState);
        }

        void triggerDisconnect(DisconnectReason disconnectReason) {
            trigger(Event.Disconnect, disconnectReason);
        }

        void triggerConnection(BluetoothConnectionTransaction transaction) {
            trigger(Event.AttemptConnection, transaction);
        }

        void triggerEnableNotifications(BluetoothConnection connection) {
            trigger(Event.EnableNotifications, connection);
        }
    }

}
