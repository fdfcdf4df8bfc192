package com.mellarel.security.mobileaccess;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class DesfireCryptoUtil {
    static final byte[] ZERO_IV = new byte[16];

    private DesfireCryptoUtil() {}

    /**
     * AES-CBC without padding; the data must be whole 16-byte blocks.
     */
    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * AES-CMAC (NIST SP 800-38B) chained from the given IV, as DESFire EV1 sessions use it; the
     * full 16-byte value.
     */
    static byte[] cmac(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        byte[] k1 = doubleBlock(aes(Cipher.ENCRYPT_MODE, key, ZERO_IV, new byte[16]));
        byte[] k2 = doubleBlock(k1);
        int blocks = Math.max(1, (data.length + 15) / 16);
        byte[] padded = Arrays.copyOf(data, blocks * 16);
        boolean complete = data.length > 0 && data.length % 16 == 0;
        if (!complete) {
            padded[data.length] = (byte) 0x80;
        }
        byte[] subkey = complete ? k1 : k2;
        for (int i = 0; i < 16; i++) {
            padded[padded.length - 16 + i] ^= subkey[i];
        }
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, key, iv, padded);
        return Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
    }

    private static byte[] doubleBlock(byte[] block) {
        byte[] result = new byte[16];
        for (int i = 0; i < 16; i++) {
            result[i] = (byte) ((block[i] << 1) | (i < 15 ? (block[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((block[0] & 0x80) != 0) {
            result[15] ^= (byte) 0x87;
        }
        return result;
    }
}
