package com.mellarel.security.mobileaccess;

/**
 * How deleting a mobile credential treats the cloud.
 */
public enum DeleteOption {
    /** Delete at the cloud, then locally; a failure at the cloud keeps the credential. */
    DEFAULT,
    /** Delete locally only. */
    OFFLINE_ONLY,
    /** Delete at the cloud, and locally even when the cloud cannot be reached. */
    ALLOW_OFFLINE
}
