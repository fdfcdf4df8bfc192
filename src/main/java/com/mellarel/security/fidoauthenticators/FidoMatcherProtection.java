package com.mellarel.security.fidoauthenticators;

/**
 * Matcher protection types (FIDO Registry of Predefined Values).
 */
enum FidoMatcherProtection {
    SOFTWARE(0x01),
    TEE(0x02);

    final int value;

    FidoMatcherProtection(int value) {
        this.value = value;
    }
}
