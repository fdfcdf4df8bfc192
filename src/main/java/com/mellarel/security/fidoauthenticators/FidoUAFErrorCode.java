package com.mellarel.security.fidoauthenticators;

/**
 * UAF client error codes (FIDO UAF Application API); value is what the "errorCode" intent extra carries.
 */
public enum FidoUAFErrorCode {
    NO_ERROR(0x00),
    USER_CANCELLED(0x03),
    UNSUPPORTED_VERSION(0x04),
    NO_SUITABLE_AUTHENTICATOR(0x05),
    PROTOCOL_ERROR(0x06),
    UNTRUSTED_FACET_ID(0x07),
    KEY_DISAPPEARED_PERMANENTLY(0x09),
    AUTHENTICATOR_ACCESS_DENIED(0x0c),
    USER_NOT_RESPONSIVE(0x0e),
    USER_LOCKOUT(0x10),
    USER_NOT_ENROLLED(0x11),
    UNKNOWN(0xff);

    public final short value;

    FidoUAFErrorCode(int value) {
        this.value = (short) value;
    }

    /**
     * The client error for an ASM status, as the UAF client specification maps them.
     */
    static FidoUAFErrorCode fromAsmStatusCode(FidoASMStatusCode statusCode) {
        switch (statusCode) {
            case UAF_ASM_STATUS_OK:
                return NO_ERROR;
            case UAF_ASM_STATUS_USER_CANCELLED:
                return USER_CANCELLED;
            case UAF_ASM_STATUS_ACCESS_DENIED:
                return AUTHENTICATOR_ACCESS_DENIED;
            case UAF_ASM_STATUS_KEY_DISAPPEARED_PERMANENTLY:
                return KEY_DISAPPEARED_PERMANENTLY;
            case UAF_ASM_STATUS_USER_LOCKOUT:
                return USER_LOCKOUT;
            default:
                return UNKNOWN;
        }
    }
}
