package com.mellarel.security.mobileaccess;

import java.nio.ByteBuffer;

/**
 * The stored form of an Aperio key's data, version 1: 0x01, then the reader key diversifier, the
 * authentication key, its version and its diversifier, each as a 2-byte big-endian length and the bytes.
 */
final class AperioKeyStorageHelper {
    private AperioKeyStorageHelper() {}

    static byte[] toStorageV1(AperioKey key) {
        AperioKeyData data = key.getData();
        byte[][] parts = {data.readerKeyDiversifier, data.authenticationKey, data.authenticationKeyVersion,
                data.authenticationKeyDiversifier};
        int length = 1;
        for (byte[] part : parts) {
            length += 2 + part.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(length).put((byte) 1);
        for (byte[] part : parts) {
            buffer.putShort((short) part.length).put(part);
        }
        return buffer.array();
    }

    static AperioKeyData fromStorageV1(byte[] stored) {
        ByteBuffer buffer = ByteBuffer.wrap(stored);
        if (buffer.get() != 1) {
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
