package com.mellarel.security.mobileaccess;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

/**
 * DESFire EV1 constants and byte helpers shared by the simulated card.
 */
final class Desfire {

    private Desfire() {}

    enum CommunicationMode {
        PLAIN,
        MAC,
        FULL
    }

    enum AuthenticationMode {
        AUTHENTICATE_AES
    }

    enum PaddingOption {
        /**
         * ISO/IEC 9797-1 method 1: zero bytes up to the block size, none when already aligned.
         */
        MODE_1
    }

    /**
     * The DESFire EV1 CRC32: the IEEE 802.3 polynomial, preset 0xFFFFFFFF, without the final
     * complement.
     */
    static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return ~crc.getValue() & 0xFFFFFFFFL;
    }

    static void writeUInt32LE(ByteArrayOutputStream buffer, long value) {
        for (int i = 0; i < 4; i++) {
            buffer.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    static void applyPadding(ByteArrayOutputStream buffer, int blockSize, PaddingOption option) {
        while (buffer.size() % blockSize != 0) {
            buffer.write(0);
        }
    }

    /**
     * The bytes moved one place to the left, the first one going to the end.
     */
    static byte[] rotateLeft(byte[] data) {
        byte[] rotated = new byte[data.length];
        System.arraycopy(data, 1, rotated, 0, data.length - 1);
        rotated[data.length - 1] = data[0];
        return rotated;
    }

    /**
     * The bytes moved one place to the right, the last one going to the front.
     */
    static byte[] rotateRight(byte[] data) {
        byte[] rotated = new byte[data.length];
        System.arraycopy(data, 0, rotated, 1, data.length - 1);
        rotated[0] = data[data.length - 1];
        return rotated;
    }
}
