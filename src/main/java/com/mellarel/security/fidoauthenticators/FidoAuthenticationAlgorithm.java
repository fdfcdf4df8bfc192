package com.mellarel.security.fidoauthenticators;

/**
 * Authentication algorithms (FIDO Registry of Predefined Values).
 */
enum FidoAuthenticationAlgorithm {
    ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW(0x0001);

    final int value;

    FidoAuthenticationAlgorithm(int value) {
        this.value = value;
    }
}
