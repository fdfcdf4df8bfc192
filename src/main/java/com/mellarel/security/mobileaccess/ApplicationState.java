package com.mellarel.security.mobileaccess;

interface ApplicationState {

    /**
     * One second, in milliseconds.
     */
    long BACKOFF_TIMEOUT_MILLISECONDS = 1000;

    void setAutomaticAccessEnabled(boolean enabled);

    /**
     * Is the feature 'Automatic Access' enabled or disabled by the user?
     */
    boolean isAutomaticAccessEnabled();

    /**
     *  Can we do some background bluetooth scanning and auto-connect?
     */
    boolean isScanningEnabled();

    void setIsScanningEnabled(boolean enabled);

    void setIsBluetoothEnabledInApp(boolean enabled);
    boolean isBluetoothEnabledInApp();

    void setIsAuthenticating(boolean isAuthenticating);

    void setSuspendedNfcConnection(NfcConnection connection);

    NfcConnection getAndClearSuspendedNfcConnection();

    boolean isNfcAutoConnectAllowed();

    /**
     * Unlike the NFC check, this one takes the screen state as an argument.
     */
    boolean isBleAutoConnectAllowed(boolean screenOn);

    void backoffAutoConnectionsFor(final Long backoff);

    void setPreferredConnectionType(ConnectionType connectionType);

}
