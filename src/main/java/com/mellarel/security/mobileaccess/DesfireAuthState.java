package com.mellarel.security.mobileaccess;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * An authenticated DESFire EV1 session: the key number, the session key and the IV that every
 * MAC and encryption chains on.
 */
class DesfireAuthState {
    private final int mKeyNumber;
    private final byte[] mSessionKey;
    private final Desfire.AuthenticationMode mAuthenticationMode;
    private byte[] mIv;

    DesfireAuthState(int keyNumber, byte[] sessionKey, byte[] iv, Desfire.AuthenticationMode authenticationMode) {
        mKeyNumber = keyNumber;
        mSessionKey = sessionKey;
        mIv = iv.clone();
        mAuthenticationMode = authenticationMode;
    }

    int getKeyNumber() {
        return mKeyNumber;
    }

    /**
     * The CMAC of the data; it becomes the IV of the next operation.
     */
    byte[] cmac(byte[] data) throws GeneralSecurityException {
        mIv = DesfireCryptoUtil.cmac(mSessionKey, mIv, data);
        return mIv.clone();
    }

    /**
     * The data enciphered with the session key; its last block becomes the IV of the next
     * operation.
     */
    byte[] crypto(byte[] data) throws GeneralSecurityException {
        byte[] encrypted = DesfireCryptoUtil.aes(Cipher.ENCRYPT_MODE, mSessionKey, mIv, data);
        mIv = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
        return encrypted;
    }
}
