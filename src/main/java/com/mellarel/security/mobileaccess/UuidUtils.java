package com.mellarel.security.mobileaccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

final class UuidUtils {

    private UuidUtils() {}

    /**
     * The 16 bytes of the UUID, most significant first.
     */
    static byte[] asBytes(UUID uuid) {
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    /**
     * A 128-bit UUID as carried in a BLE advertisement: 16 bytes, least significant first. Only
     * the first UUID of a list is read; null when fewer than 16 bytes are given.
     */
    static UUID asUuid(byte[] bytes) {
        if (bytes == null || bytes.length < 16) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, 16).order(ByteOrder.LITTLE_ENDIAN);
        long leastSignificant = buffer.getLong();
        long mostSignificant = buffer.getLong();
        return new UUID(mostSignificant, leastSignificant);
    }
}
