package com.mellarel.security.libtlv;

import java.nio.ByteOrder;

/**
 * Reads integers out of byte arrays in a given byte order.
 */
public final class ByteArrayReader {

	private ByteArrayReader() {
	}

	/**
	 * @return The byte as a value from 0 to 255.
	 */
	public static int toUnsignedInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * Read two bytes at {@code offset}.
	 */
	public static short getInt16(byte[] bytes, int offset, ByteOrder byteOrder) {
		if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
			return (short) (toUnsignedInt(bytes[offset]) | (toUnsignedInt(bytes[offset + 1]) << 8));
		} else {
			return (short) ((toUnsignedInt(bytes[offset]) << 8) | toUnsignedInt(bytes[offset + 1]));
		}
	}

	/**
	 * Read four bytes at {@code offset}.
	 */
	public static int getInt32(byte[] bytes, int offset, ByteOrder byteOrder) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = byteOrder == ByteOrder.LITTLE_ENDIAN ? 8 * i : 8 * (3 - i);
			value |= toUnsignedInt(bytes[offset + i]) << shift;
		}
		return value;
	}
}
