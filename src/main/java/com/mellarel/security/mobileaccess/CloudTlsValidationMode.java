package com.mellarel.security.mobileaccess;

/**
 * How the cloud's TLS certificate is checked.
 */
public enum CloudTlsValidationMode {
    /** The certificate's key must be one of the known cloud keys (deprecated). */
    GALLAGHER_CERTIFICATE_REQUIRED,
    /** A certificate valid for the platform's trust store and issued for the vendor's cloud. */
    ANY_VALID_GALLAGHER_CERTIFICATE_REQUIRED,
    /** Any certificate valid for the platform's trust store. */
    ANY_VALID_CERTIFICATE_REQUIRED,
    /** No check (testing only). */
    ALLOW_INVALID_CERTIFICATE
}
