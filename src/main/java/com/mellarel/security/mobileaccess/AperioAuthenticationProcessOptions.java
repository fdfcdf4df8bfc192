package com.mellarel.security.mobileaccess;

/**
 * The options AperioAuthenticationProcess reads: the Aperio key service, the DESFire framing
 * (ISO 7816-4 wrapped unless set) and how long to wait for the lock's data (5 s unless set).
 */
class AperioAuthenticationProcessOptions {
    private static final String KEY_SERVICE = "aperio.keyService";
    private static final String TRANSPORT = "aperio.transport";
    private static final String DATA_TIMEOUT = "aperio.dataTimeoutSeconds";

    private final VendorAuthenticationProcessOptions mOptions;

    AperioAuthenticationProcessOptions(VendorAuthenticationProcessOptions options) {
        mOptions = options;
    }

    static void addAperioKeyService(VendorAuthenticationProcessOptions options, AperioKeyService keyService) {
        options.put(KEY_SERVICE, keyService);
    }

    static void addTransport(VendorAuthenticationProcessOptions options, DesfireTransport transport) {
        options.put(TRANSPORT, transport);
    }

    AperioKeyService getAperioKeyService() {
        return (AperioKeyService) mOptions.get(KEY_SERVICE);
    }

    DesfireTransport getTransport() {
        Object transport = mOptions.get(TRANSPORT);
        return transport != null ? (DesfireTransport) transport : new IsoWrappedDesfireTransport();
    }

    int getDataTimeoutSeconds() {
        Object value = mOptions.get(DATA_TIMEOUT);
        return value != null ? (Integer) value : 5;
    }
}
