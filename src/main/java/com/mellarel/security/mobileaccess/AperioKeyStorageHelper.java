package com.mellarel.security.mobileaccess;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The stored form of an Aperio key, version 1: the byte 01, then the reader key diversifier, the
 * authentication key, its version and its diversifier, each as a two-byte big-endian length and
 * the bytes.
 */
final class AperioKeyStorageHelper {
    private static final byte VERSION_1 = 0x01;

    private AperioKeyStorageHelper() {}

    static byte[] toStorageV1(AperioKey key) {
        AperioKeyData data = key.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(VERSION_1);
        for (byte[] part : new byte[][]{data.readerKeyDiversifier, data.authenticationKey,
                data.authenticationKeyVersion, data.authenticationKeyDiversifier}) {
            out.write(part.length >> 8);
            out.write(part.length);
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static AperioKeyData fromStorageV1(byte[] stored) {
        ByteBuffer buffer = ByteBuffer.wrap(stored);
        if (buffer.get() != VERSION_1) {
            throw new FatalError("Unknown Aperio key storage version");
        }
        byte[][] parts = new byte[4][];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(parts[i]);
        }
        return new AperioKeyData(parts[0], parts[1], parts[2], parts[3]);
    }
}
