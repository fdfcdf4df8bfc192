package com.mellarel.security.mobileaccess;

/**
 * The kinds of items the cloud's credential updates carry, one per service that stores them.
 */
enum ChildServiceType {
    NOTIFICATIONS,
    SALTO,
    TOTP,
    APERIO_KEY,
    SHARED_CREDENTIALS,
    DIGITAL_ID,
    SITE_E2E_KEYS
}
