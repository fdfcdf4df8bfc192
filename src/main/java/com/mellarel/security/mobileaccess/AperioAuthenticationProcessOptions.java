package com.mellarel.security.mobileaccess;

/**
 * The options of the Aperio lock protocol.
 */
class AperioAuthenticationProcessOptions {
    private static final String APERIO_KEY_SERVICE = "aperio.keyService";
    private static final String TRANSPORT = "aperio.transport";
    private static final String DATA_TIMEOUT_SECONDS = "aperio.dataTimeoutSeconds";
    private static final int DEFAULT_DATA_TIMEOUT_SECONDS = 5;

    private final VendorAuthenticationProcessOptions mOptions;

    AperioAuthenticationProcessOptions(VendorAuthenticationProcessOptions options) {
        mOptions = options;
    }

    static void addAperioKeyService(VendorAuthenticationProcessOptions options, AperioKeyService aperioKeyService) {
        options.put(APERIO_KEY_SERVICE, aperioKeyService);
    }

    static void addTransport(VendorAuthenticationProcessOptions options, DesfireTransport transport) {
        options.put(TRANSPORT, transport);
    }

    static void addDataTimeoutSeconds(VendorAuthenticationProcessOptions options, int dataTimeoutSeconds) {
        options.put(DATA_TIMEOUT_SECONDS, dataTimeoutSeconds);
    }

    AperioKeyService getAperioKeyService() {
        return (AperioKeyService) mOptions.get(APERIO_KEY_SERVICE);
    }

    DesfireTransport getTransport() {
        return (DesfireTransport) mOptions.get(TRANSPORT);
    }

    int getDataTimeoutSeconds() {
        final Integer timeout = (Integer) mOptions.get(DATA_TIMEOUT_SECONDS);
        return timeout != null ? timeout : DEFAULT_DATA_TIMEOUT_SECONDS;
    }
}
