package com.mellarel.security.fidoauthenticators;

/**
 * Public key representation formats (FIDO Registry of Predefined Values).
 */
enum FidoPublicKeyEncoding {
    ALG_KEY_ECC_X962_RAW(0x0100);

    final int value;

    FidoPublicKeyEncoding(int value) {
        this.value = value;
    }
}
