package com.mellarel.security.mobileaccess;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The session after an EV1 AES authentication: the key number used, the session key and the IV
 * that every CMAC and encryption chains through.
 */
class DesfireAuthState {
    private final int mKeyNumber;
    private final byte[] mSessionKey;
    private final Desfire.AuthenticationMode mMode;
    private byte[] mIv;

    DesfireAuthState(int keyNumber, byte[] sessionKey, byte[] iv, Desfire.AuthenticationMode mode) {
        mKeyNumber = keyNumber;
        mSessionKey = sessionKey;
        mIv = iv.clone();
        mMode = mode;
    }

    int getKeyNumber() {
        return mKeyNumber;
    }

    /** The CMAC of data; it becomes the IV. */
    byte[] cmac(byte[] data) throws GeneralSecurityException {
        mIv = DesfireCryptoUtil.cmac(mSessionKey, mIv, data);
        return mIv.clone();
    }

    /** AES-CBC encryption of whole blocks; the last ciphertext block becomes the IV. */
    byte[] crypto(byte[] data) throws GeneralSecurityException {
        byte[] encrypted = DesfireCryptoUtil.aes(Cipher.ENCRYPT_MODE, mSessionKey, mIv, data);
        mIv = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
        return encrypted;
    }
}
