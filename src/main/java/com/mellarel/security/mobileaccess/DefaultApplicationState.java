/*
 * Holds flags that the rest of the SDK sets and answers whether NFC or BLE may connect
 * automatically right now. Every method synchronizes on the instance, so each reader sees the
 * latest setter's value and the suspended NFC connection is handed out atomically. Back-off is
 * kept as an absolute deadline on the elapsedRealtime clock, which keeps counting through deep
 * sleep and ignores wall-clock changes.
 */
package com.mellarel.security.mobileaccess;

import android.os.SystemClock;

/**
 * The SDK's run-time switches and the rules for automatic connections built on them. Automatic
 * connections wait while an authentication runs and during a back-off after one ended. With NFC
 * preferred and turned on, a reader that NFC can reach is left to NFC.
 */
class DefaultApplicationState implements ApplicationState {
    private final NfcStatus mNfcStatus;

    private boolean mAutomaticAccessEnabled;
    private boolean mScanningEnabled;
    /**
     * Bluetooth counts as allowed until told otherwise, while automatic access and scanning start
     * switched off.
     */
    private boolean mBluetoothEnabledInApp = true;
    private boolean mAuthenticating;
    private NfcConnection mSuspendedNfcConnection;
    /**
     * Deadline in elapsedRealtime milliseconds; zero means no back-off was ever set, so the clock
     * is always past it.
     */
    private long mBackoffUntil;
    private ConnectionType mPreferredConnectionType = ConnectionType.NFC;

    DefaultApplicationState(NfcStatus nfcStatus) {
        mNfcStatus = nfcStatus;
    }

    @Override
    public synchronized void setAutomaticAccessEnabled(boolean enabled) {
        mAutomaticAccessEnabled = enabled;
    }

    @Override
    public synchronized boolean isAutomaticAccessEnabled() {
        return mAutomaticAccessEnabled;
    }

    @Override
    public synchronized boolean isScanningEnabled() {
        return mScanningEnabled;
    }

    @Override
    public synchronized void setIsScanningEnabled(boolean enabled) {
        mScanningEnabled = enabled;
    }

    @Override
    public synchronized void setIsBluetoothEnabledInApp(boolean enabled) {
        mBluetoothEnabledInApp = enabled;
    }

    @Override
    public synchronized boolean isBluetoothEnabledInApp() {
        return mBluetoothEnabledInApp;
    }

    @Override
    public synchronized void setIsAuthenticating(boolean isAuthenticating) {
        mAuthenticating = isAuthenticating;
    }

    @Override
    public synchronized void setSuspendedNfcConnection(NfcConnection connection) {
        mSuspendedNfcConnection = connection;
    }

    @Override
    public synchronized NfcConnection getAndClearSuspendedNfcConnection() {
        // Hands the stored connection out once: a second call returns null until a new one is set.
        NfcConnection connection = mSuspendedNfcConnection;
        mSuspendedNfcConnection = null;
        return connection;
    }

    @Override
    public synchronized boolean isNfcAutoConnectAllowed() {
        // NFC auto-connect looks only at a running authentication and the back-off, not at the
        // access, scanning or Bluetooth switches.
        return !mAuthenticating && SystemClock.elapsedRealtime() >= mBackoffUntil;
    }

    @Override
    public synchronized boolean isBleAutoConnectAllowed(boolean screenOn) {
        // Example: NFC preferred, screen on and NFC enabled make leftToNfc true, so BLE is refused
        // even with every switch on; with the screen off the same device may connect over BLE.
        boolean leftToNfc = mPreferredConnectionType == ConnectionType.NFC && screenOn && mNfcStatus.isNfcCapableAndEnabled();
        return mAutomaticAccessEnabled && mScanningEnabled && mBluetoothEnabledInApp && !leftToNfc
                && !mAuthenticating && SystemClock.elapsedRealtime() >= mBackoffUntil;
    }

    @Override
    public synchronized void backoffAutoConnectionsFor(final Long backoff) {
        // Max keeps the later deadline: at time 10000 with the deadline at 15000, a back-off of
        // 2000 gives 12000 and leaves 15000, while a back-off of 8000 moves it to 18000.
        mBackoffUntil = Math.max(mBackoffUntil, SystemClock.elapsedRealtime() + backoff);
    }

    @Override
    public synchronized void setPreferredConnectionType(ConnectionType connectionType) {
        mPreferredConnectionType = connectionType;
    }
}
