package com.mellarel.security.mobileaccess;

import java.io.ByteArrayOutputStream;

/**
 * MIFARE DESFire EV1 helpers: communication and authentication modes, CRC32, padding and the
 * byte rotations of the authentication handshake.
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
        /** Zero bytes up to the block size (none when already aligned). */
        MODE_1,
        /** 0x80 then zero bytes up to the block size. */
        MODE_2
    }

    /**
     * The DESFire EV1 CRC32: IEEE 802.3 polynomial, preset 0xFFFFFFFF, no final inversion.
     */
    static long crc32(byte[] data) {
        long crc = 0xFFFFFFFFL;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320L : crc >>> 1;
            }
        }
        return crc & 0xFFFFFFFFL;
    }

    static void writeUInt32LE(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 4; i++) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    static void applyPadding(ByteArrayOutputStream out, int blockSize, PaddingOption option) {
        if (option == PaddingOption.MODE_2) {
            out.write(0x80);
        }
        while (out.size() % blockSize != 0) {
            out.write(0);
        }
    }

    /** The bytes moved one place left: the first byte goes to the end. */
    static byte[] rotateLeft(byte[] data) {
        byte[] out = new byte[data.length];
        System.arraycopy(data, 1, out, 0, data.length - 1);
        out[data.length - 1] = data[0];
        return out;
    }

    /** The bytes moved one place right: the last byte comes first. */
    static byte[] rotateRight(byte[] data) {
        byte[] out = new byte[data.length];
        System.arraycopy(data, 0, out, 1, data.length - 1);
        out[0] = data[data.length - 1];
        return out;
    }
}
