package com.mellarel.security.fidoauthenticators;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Writes UAF TLV structures: 2-byte tag and 2-byte length, both little-endian, then the value.
 * Integers inside values are little-endian too; writeBigInt writes big-endian fixed-width numbers
 * (the X9.62 coordinates of a public key).
 */
class TLVBuilder {

    /** Writes the value of a composite tag. */
    interface Body {
        void write() throws GeneralSecurityException;
    }

    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    /**
     * Writes the tag, then whatever body writes, then sets the length to what body wrote.
     */
    void writeComposite(int tag, Body body) throws GeneralSecurityException {
        ByteArrayOutputStream outer = new ByteArrayOutputStream();
        byte[] before = mOut.toByteArray();
        mOut.reset();
        body.write();
        byte[] value = mOut.toByteArray();
        mOut.reset();
        outer.write(before, 0, before.length);
        writeHeader(outer, tag, value.length);
        outer.write(value, 0, value.length);
        byte[] all = outer.toByteArray();
        mOut.write(all, 0, all.length);
    }

    void write(int tag, byte[] value) {
        writeHeader(mOut, tag, value.length);
        mOut.write(value, 0, value.length);
    }

    /**
     * Writes a tag whose value is length zero bytes (write(tag, 0) gives an empty TLV).
     */
    void write(int tag, int length) {
        write(tag, new byte[length]);
    }

    /** Writes bytes without a tag. */
    void write(byte[] bytes) {
        mOut.write(bytes, 0, bytes.length);
    }

    void writeUInt8(int value) {
        mOut.write(value & 0xFF);
    }

    void writeUInt16(int value) {
        mOut.write(value & 0xFF);
        mOut.write((value >> 8) & 0xFF);
    }

    void writeUInt32(long value) {
        for (int i = 0; i < 4; i++) {
            mOut.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Writes a two's complement big-endian number as exactly width bytes: a leading sign byte is
     * dropped, a shorter number is padded with zeros in front.
     */
    void writeBigInt(byte[] twosComplement, int width) {
        byte[] magnitude = twosComplement;
        while (magnitude.length > width && magnitude[0] == 0) {
            magnitude = Arrays.copyOfRange(magnitude, 1, magnitude.length);
        }
        if (magnitude.length > width) {
            throw new FatalError("Number wider than " + width + " bytes");
        }
        mOut.write(new byte[width - magnitude.length], 0, width - magnitude.length);
        mOut.write(magnitude, 0, magnitude.length);
    }

    byte[] toBytes() {
        return mOut.toByteArray();
    }

    void clear() {
        mOut.reset();
    }

    private static void writeHeader(ByteArrayOutputStream out, int tag, int length) {
        out.write(tag & 0xFF);
        out.write((tag >> 8) & 0xFF);
        out.write(length & 0xFF);
        out.write((length >> 8) & 0xFF);
    }
}
