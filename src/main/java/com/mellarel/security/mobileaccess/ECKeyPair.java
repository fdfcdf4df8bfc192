/*
 * Holds a Bouncy Castle elliptic-curve public key with a private key, both set once in the
 * constructor and returned by plain getters.
 */
package com.mellarel.security.mobileaccess;

import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;

class ECKeyPair {
    private final ECPublicKey mPublicKey;
    private final ECPrivateKey mPrivateKey;

    ECKeyPair(ECPublicKey publicKey, ECPrivateKey privateKey) {
        mPublicKey = publicKey;
        mPrivateKey = privateKey;
    }

    ECPublicKey getPublicKey() {
        return mPublicKey;
    }

    ECPrivateKey getPrivateKey() {
        return mPrivateKey;
    }
}
