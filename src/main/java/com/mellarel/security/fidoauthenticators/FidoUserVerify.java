package com.mellarel.security.fidoauthenticators;

import java.util.Set;

/**
 * User verification methods (FIDO Registry of Predefined Values); a set of them is one bit field.
 */
enum FidoUserVerify {
    USER_VERIFY_PRESENCE(0x01),
    USER_VERIFY_FINGERPRINT(0x02),
    USER_VERIFY_PASSCODE(0x04),
    USER_VERIFY_NONE(0x200),
    USER_VERIFY_FACEPRINT(0x10);

    final int value;

    FidoUserVerify(int value) {
        this.value = value;
    }

    static int toBits(Set<FidoUserVerify> set) {
        int bits = 0;
        for (FidoUserVerify v : set) {
            bits |= v.value;
        }
        return bits;
    }
}
