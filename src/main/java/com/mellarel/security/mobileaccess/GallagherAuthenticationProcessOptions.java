/*
 * Gives typed access to entries of a shared VendorAuthenticationProcessOptions map under fixed
 * string keys. The static add methods write entries into a map before the process runs, and an
 * instance wrapping that same map reads them back with casts.
 */
package com.mellarel.security.mobileaccess;

/**
 * The options DefaultAuthenticationProcess reads: the FIDO service, the reader, how long to wait
 * for the reader's answer after the FIDO response (10 s unless set) and the ping adjustment (0
 * unless set).
 */
class GallagherAuthenticationProcessOptions {
    private static final String FIDO_SERVICE = "gallagher.fidoService";
    private static final String READER = "gallagher.reader";
    private static final String FIDO_TIMEOUT = "gallagher.fidoTimeoutMilliseconds";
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
        options.put(FIDO_TIMEOUT, timeoutMilliseconds);
    }

    static void addPingAdjustment(VendorAuthenticationProcessOptions options, int pingAdjustment) {
        options.put(PING_ADJUSTMENT, pingAdjustment);
    }

    FidoService getFidoService() {
        // Returns null when no service was added; a value of another type stored under the same
        // key makes the cast throw ClassCastException.
        return (FidoService) mOptions.get(FIDO_SERVICE);
    }

    Reader getReader() {
        return (Reader) mOptions.get(READER);
    }

    int getFidoTimeoutMilliseconds() {
        Object value = mOptions.get(FIDO_TIMEOUT);
        // Falls back to the default only when the key is absent; the value must be an Integer, as
        // addFidoTimeoutMilliseconds stores it by autoboxing.
        return value != null ? (Integer) value : 10_000;
    }

    int getPingAdjustment() {
        Object value = mOptions.get(PING_ADJUSTMENT);
        return value != null ? (Integer) value : 0;
    }
}
