package com.mellarel.security.fidoauthenticators;

/**
 * ASM status codes (FIDO UAF ASM API); value is what the "statusCode" member carries.
 */
enum FidoASMStatusCode {
    UAF_ASM_STATUS_OK(0x00),
    UAF_ASM_STATUS_ERROR(0x01),
    UAF_ASM_STATUS_ACCESS_DENIED(0x02),
    UAF_ASM_STATUS_USER_CANCELLED(0x03),
    UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY(0x09),
    UAF_ASM_STATUS_AUTHENTICATOR_DISCONNECTED(0x0b),
    UAF_ASM_STATUS_USER_LOCKOUT(0x10);

    final short value;

    FidoASMStatusCode(int value) {
        this.value = (short) value;
    }
}
