package com.mellarel.security.fidoauthenticators;

import java.util.Set;

/**
 * Key protection types (FIDO Registry of Predefined Values); a set of them is one bit field.
 */
enum FidoKeyProtection {
    KEY_PROTECTION_HARDWARE(0x02),
    KEY_PROTECTION_TEE(0x04);

    final int value;

    FidoKeyProtection(int value) {
        this.value = value;
    }

    static int toBits(Set<FidoKeyProtection> set) {
        int bits = 0;
        for (FidoKeyProtection v : set) {
            bits |= v.value;
        }
        return bits;
    }
}
