/*
 * Holds an encrypted key handle with its IV and HMAC, and packs them as IV, then HMAC, then
 * ciphertext into one URL-safe Base64 string.
 */
package com.mellarel.security.fidoauthenticators;

import java.nio.ByteBuffer;
import java.util.Arrays;

class EncryptedKeyHandle {
    public EncryptedKeyHandle(byte[] encryptedKeyHandleBytes, byte[] iv, byte[] hmac) {
        this.encryptedKeyHandleBytes = encryptedKeyHandleBytes;
        this.iv = iv;
        this.hmac = hmac;
    }

    public String getBase64UrlSafe() {
        // The allocation assumes a 16-byte IV and a 32-byte HMAC; e.g. a 64-byte ciphertext gives
        // a 112-byte buffer, encoded to 150 characters without padding.
        ByteBuffer buffer = ByteBuffer.allocate(encryptedKeyHandleBytes.length + 16 + 32);
        buffer.put(iv);
        buffer.put(hmac);
        buffer.put(encryptedKeyHandleBytes);
        return Base64.encodeBase64UrlSafe(buffer.array());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EncryptedKeyHandle that = (EncryptedKeyHandle) o;

        // Equality and hashCode use only the ciphertext and IV, so two handles that differ only in
        // hmac compare equal.
        if (!Arrays.equals(encryptedKeyHandleBytes, that.encryptedKeyHandleBytes))
            return false;
        if (!Arrays.equals(iv, that.iv))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(encryptedKeyHandleBytes);
        result = 31 * result + Arrays.hashCode(iv);
        return result;
    }

    private final byte[] encryptedKeyHandleBytes;
    private final byte[] iv;
    private final byte[] hmac;

}
