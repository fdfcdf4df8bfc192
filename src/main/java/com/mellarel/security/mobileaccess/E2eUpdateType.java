package com.mellarel.security.mobileaccess;

/**
 * The kinds of end-to-end encrypted updates the device sends to the cloud; the name is sent as is.
 */
enum E2eUpdateType {
    SaltoAuditTrail
}
