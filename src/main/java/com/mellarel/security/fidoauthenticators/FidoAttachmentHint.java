/*
 * Lists attachment hints and folds a set of them into one bit field by OR-ing their values.
 */
package com.mellarel.security.fidoauthenticators;

import java.util.Set;

/**
 * Authenticator attachment hints (FIDO Registry of Predefined Values).
 */
enum FidoAttachmentHint {
    ATTACHMENT_HINT_INTERNAL(0x01);

    final int value;

    FidoAttachmentHint(int value) {
        this.value = value;
    }

    /**
     * An empty set gives 0; a set holding only INTERNAL gives 0x01.
     */
    static int toBits(Set<FidoAttachmentHint> set) {
        int bits = 0;
        for (FidoAttachmentHint v : set) {
            bits |= v.value;
        }
        return bits;
    }
}
