package com.mellarel.security.mobileaccess;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 as DESFire EV1 uses it: CBC without padding, and CMAC (NIST SP 800-38B) with an IV.
 */
final class DesfireCryptoUtil {
    static final byte[] ZERO_IV = new byte[16];

    private DesfireCryptoUtil() {}

    /**
     * AES-CBC of whole blocks.
     *
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
     */
    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * AES-CMAC of data, with the CBC chain starting at iv instead of zero (the DESFire EV1 session IV).
     */
    static byte[] cmac(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        byte[] l = aes(Cipher.ENCRYPT_MODE, key, ZERO_IV, ZERO_IV);
        byte[] k1 = shiftLeft(l);
        byte[] k2 = shiftLeft(k1);
        int blocks = Math.max(1, (data.length + 15) / 16);
        boolean complete = data.length > 0 && data.length % 16 == 0;
        byte[] padded = Arrays.copyOf(data, blocks * 16);
        if (!complete) {
            padded[data.length] = (byte) 0x80;
        }
        byte[] subkey = complete ? k1 : k2;
        for (int i = 0; i < 16; i++) {
            padded[(blocks - 1) * 16 + i] ^= subkey[i];
        }
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, key, iv, padded);
        return Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
    }

    private static byte[] shiftLeft(byte[] block) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) ((block[i] << 1) | (i < 15 ? (block[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((block[0] & 0x80) != 0) {
            out[15] ^= (byte) 0x87;
        }
        return out;
    }
}
