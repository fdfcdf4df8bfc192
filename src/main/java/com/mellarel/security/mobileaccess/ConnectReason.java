package com.mellarel.security.mobileaccess;

/**
 * Why a reader connection was made: automatic access, or a request from the app.
 */
public enum ConnectReason {
    AUTO,
    MANUAL
}
