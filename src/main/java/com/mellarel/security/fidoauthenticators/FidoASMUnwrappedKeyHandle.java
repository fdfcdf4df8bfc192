/*
 * Holds the data kept inside a key handle (algorithm, PIN hash and salt, iteration count, sign
 * counter and username) and converts it to and from a fixed binary layout. The byte-array
 * constructor reads version 1 packets in the layout getBytePacket writes: a version byte, an
 * algorithm byte, a 32-byte hash, a 32-byte salt, a 4-byte iteration count, an 8-byte sign count,
 * one length byte and then the username bytes. ByteBuffer's default big-endian order is used in
 * both directions.
 */
package com.mellarel.security.fidoauthenticators;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

public class FidoASMUnwrappedKeyHandle {

    public FidoASMUnwrappedKeyHandle(int algorithm, byte[] pinHash, byte[] pinSalt, int iterationCount, String username) {
        this.mAlgorithm = algorithm;
        // A null hash or salt becomes 32 zero bytes, so the fixed 32-byte fields of the packet can
        // always be written.
        this.mPinHash = pinHash == null ? new byte[32] : pinHash;
        this.mPinSalt = pinSalt == null ? new byte[32] : pinSalt;
        this.mIterationCount = iterationCount;
        this.mUsername = username;
        // Both value constructors start the sign counter at 2, not 0.
        this.mSignCount = 2;
    }

    /**
     * Builds a handle with only a username: algorithm and iteration count are 0, and the hash and
     * salt are zeroed.
     */
    public FidoASMUnwrappedKeyHandle(String username) {
        this.mUsername = username;
        this.mAlgorithm = 0;
        this.mIterationCount = 0;
        this.mPinHash = new byte[32];
        this.mPinSalt = new byte[32];
        this.mSignCount = 2;
    }

    public FidoASMUnwrappedKeyHandle(final byte[] bytes) {
        final ByteBuffer raf = ByteBuffer.wrap(bytes);
        // Masking with 0xFF reads the byte as unsigned, giving 0 to 255.
        final int version = (raf.get() & 0xFF);
        if (version != 1) {
            throw new FatalError("Unsupported version found");
        }
        mAlgorithm = raf.get() & 0xFF;
        mPinHash = new byte[32];
        raf.get(mPinHash);
        mPinSalt = new byte[32];
        raf.get(mPinSalt);
        // Fields must be read in exactly the order getBytePacket writes them; an array that is too
        // short makes ByteBuffer throw BufferUnderflowException.
        mIterationCount = raf.getInt();
        mSignCount = raf.getLong();
        final int usernameLen = raf.get() & 0xFF;
        byte[] usernameData = new byte[usernameLen];
        raf.get(usernameData);
        // A zero length gives a null username, so a handle written with an empty username reads
        // back as null.
        if (usernameLen != 0) {
            mUsername = new String(usernameData);
        } else {
            mUsername = null;
        }
    }

    public byte[] getBytePacket() {
        final byte[] usernameData = (mUsername != null) ? mUsername.getBytes(StandardCharsets.UTF_8) : null;
        final int usernameLen = (usernameData != null) ? usernameData.length : 0;
        if (usernameLen > 0xFF) {
            // The length is stored in one byte.
            throw new FatalError("Username longer than 255 bytes");
        }
        // 79 = 1 version + 1 algorithm + 32 hash + 32 salt + 4 iterations + 8 sign count + 1
        // length byte. For example, a 5-byte username gives an 84-byte packet.
        final ByteBuffer raf = ByteBuffer.allocate(79 + usernameLen);
        raf.put((byte) 1);
        // Only the low 8 bits of the algorithm are kept, which matches the unsigned read in the
        // parsing constructor.
        raf.put((byte) mAlgorithm);
        // The layout expects a 32-byte hash and a 32-byte salt, the sizes the parsing constructor
        // reads back.
        raf.put(mPinHash);
        raf.put(mPinSalt);
        raf.putInt(mIterationCount);
        raf.putLong(mSignCount);
        raf.put((byte) usernameLen);
        if (usernameData != null) {
            raf.put(usernameData);
        }
        return raf.array();
    }

    public String getUsername() {
        return mUsername;
    }

    public int getAlgorithm() {
        return mAlgorithm;
    }

    public byte[] getPinHash() {
        return mPinHash;
    }

    public byte[] getPinSalt() {
        return mPinSalt;
    }

    public int getIterationCount() {
        return mIterationCount;
    }

    public long getSignCount() {
        return mSignCount;
    }

    /**
     * The new count exists only in this object until the packet is written out again with
     * getBytePacket.
     */
    public void incrementSignCount() {
        mSignCount += 1;
    }

    private final String mUsername;
    private int mAlgorithm;
    private byte[] mPinHash;
    private byte[] mPinSalt;
    private int mIterationCount;
    private long mSignCount;

    /**
     * Replaces the PIN-related fields after construction; the username and sign count are left
     * unchanged.
     */
    public void setLegacyData(final int algorithm, final byte[] pinHash, final byte[] pinSalt, final int iterationCount) {
        this.mAlgorithm = algorithm;
        this.mPinHash = pinHash;
        this.mPinSalt = pinSalt;
        this.mIterationCount = iterationCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FidoASMUnwrappedKeyHandle that = (FidoASMUnwrappedKeyHandle) o;
        return Objects.equals(mAlgorithm, that.mAlgorithm) &&
                Objects.equals(mIterationCount, that.mIterationCount) &&
                Arrays.equals(mPinHash, that.mPinHash) &&
                Arrays.equals(mPinSalt, that.mPinSalt) &&
                Objects.equals(mSignCount, that.mSignCount) &&
                Objects.equals(mUsername, that.mUsername);
    }

    @Override
    public int hashCode() {
        // The sign count is left out of the hash. This still agrees with equals, because equal
        // objects also have equal counts.
        int result = Objects.hash(mAlgorithm, mIterationCount, mUsername);
        result = 31 * result + Arrays.hashCode(mPinHash);
        result = 31 * result + Arrays.hashCode(mPinSalt);
        return result;
    }
}
