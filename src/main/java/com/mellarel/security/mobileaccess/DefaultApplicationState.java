package com.mellarel.security.mobileaccess;

import android.os.SystemClock;

/**
 * The SDK's settings and transient state. Automatic connections need automatic access and
 * scanning turned on, Bluetooth allowed in the app, no FIDO authentication running and no backoff
 * in force. A BLE reader that also offers NFC is left to NFC while NFC is preferred and on.
 */
class DefaultApplicationState implements ApplicationState {
    private final NfcStatus mNfcStatus;
    private boolean mAutomaticAccessEnabled = false;
    private boolean mScanningEnabled = false;
    private boolean mBluetoothEnabledInApp = false;
    private boolean mIsAuthenticating = false;
    private NfcConnection mSuspendedNfcConnection;
    private long mBackoffUntilElapsedMillis = 0;
    private ConnectionType mPreferredConnectionType = ConnectionType.NFC;

    DefaultApplicationState(NfcStatus nfcStatus) {
        mNfcStatus = nfcStatus;
    }

    @Override
    public void setAutomaticAccessEnabled(boolean enabled) {
        mAutomaticAccessEnabled = enabled;
    }

    @Override
    public boolean isAutomaticAccessEnabled() {
        return mAutomaticAccessEnabled;
    }

    @Override
    public boolean isScanningEnabled() {
        return mScanningEnabled;
    }

    @Override
    public void setIsScanningEnabled(boolean enabled) {
        mScanningEnabled = enabled;
    }

    @Override
    public void setIsBluetoothEnabledInApp(boolean enabled) {
        mBluetoothEnabledInApp = enabled;
    }

    @Override
    public boolean isBluetoothEnabledInApp() {
        return mBluetoothEnabledInApp;
    }

    @Override
    public void setIsAuthenticating(boolean isAuthenticating) {
        mIsAuthenticating = isAuthenticating;
    }

    @Override
    public void setSuspendedNfcConnection(NfcConnection connection) {
        mSuspendedNfcConnection = connection;
    }

    @Override
    public NfcConnection getAndClearSuspendedNfcConnection() {
        final NfcConnection connection = mSuspendedNfcConnection;
        mSuspendedNfcConnection = null;
        return connection;
    }

    private boolean isBackingOff() {
        return SystemClock.elapsedRealtime() < mBackoffUntilElapsedMillis;
    }

    @Override
    public boolean isNfcAutoConnectAllowed() {
        return !mIsAuthenticating && !isBackingOff();
    }

    @Override
    public boolean isBleAutoConnectAllowed(boolean readerNfcEnabled) {
        if (!mAutomaticAccessEnabled || !mScanningEnabled || !mBluetoothEnabledInApp || mIsAuthenticating || isBackingOff()) {
            return false;
        }
        return !(readerNfcEnabled && mPreferredConnectionType == ConnectionType.NFC && mNfcStatus.isNfcCapableAndEnabled());
    }

    @Override
    public void backoffAutoConnectionsFor(final Long backoff) {
        mBackoffUntilElapsedMillis = SystemClock.elapsedRealtime() + backoff;
    }

    @Override
    public void setPreferredConnectionType(ConnectionType connectionType) {
        mPreferredConnectionType = connectionType;
    }
}
