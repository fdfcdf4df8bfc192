package com.mellarel.security.mobileaccess;

/**
 * The options of the Gallagher reader protocol.
 */
class GallagherAuthenticationProcessOptions {
    private static final String FIDO_SERVICE = "gallagher.fidoService";
    private static final String READER = "gallagher.reader";
    private static final String FIDO_TIMEOUT_MILLISECONDS = "gallagher.fidoTimeoutMilliseconds";
    private static final String PING_ADJUSTMENT = "gallagher.pingAdjustment";

    private final VendorAuthenticationProcessOptions mOptions;

    GallagherAuthenticationProcessOptions(VendorAuthenticationProcessOptions options) {
        mOptions = options;
    }

    static void addFidoService(VendorAuthenticationProcessOptions options, FidoService fidoService) {
        options.put(FIDO_SERVICE, fidoService);
    }

    static void addReader(VendorAuthenticationProcessOptions options, Reader reader) {
        options.put(READER, reader);
    }

    static void addFidoTimeoutMilliseconds(VendorAuthenticationProcessOptions options, int timeoutMilliseconds) {
        options.put(FIDO_TIMEOUT_MILLISECONDS, timeoutMilliseconds);
    }

    static void addPingAdjustment(VendorAuthenticationProcessOptions options, int pingAdjustment) {
        options.put(PING_ADJUSTMENT, pingAdjustment);
    }

    FidoService getFidoService() {
        return mOptions.get(FIDO_SERVICE);
    }

    Reader getReader() {
        return mOptions.get(READER);
    }

    /**
     * The wait for the reader's decision after the FIDO answer; the BLE one when none was given.
     */
    int getFidoTimeoutMilliseconds() {
        final Integer timeout = mOptions.get(FIDO_TIMEOUT_MILLISECONDS);
        return timeout != null ? timeout : DefaultAuthenticationProcess.BLE_RESPONSE_AFTER_FIDO_TIMEOUT_MILLISECONDS;
    }

    int getPingAdjustment() {
        final Integer adjustment = mOptions.get(PING_ADJUSTMENT);
        return adjustment != null ? adjustment : 0;
    }
}
