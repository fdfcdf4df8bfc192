/*
 * Splits an outgoing byte array into fragments no longer than the configured size, each starting
 * with a one-byte header. Data that fits in one fragment gets the standalone header. Longer data
 * produces an initial fragment, then intermediate fragments, then a final one. The initial and
 * intermediate headers carry the number of fragments still to follow in their low five bits.
 * getRemainingFragments works out that count from the bytes left.
 */
package com.mellarel.security.mobileaccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Enqueues data to be sent to a peripheral.
 * When the data is sufficiently large, it is fragmented for transport
 * according to the fragmentation scheme.
 *
 */
class AperioBleFragmenter implements DataFragmenter {

    private final int mMaxFragmentSize;
    /**
     * One byte of every fragment goes to the header, so each fragment carries at most this many
     * data bytes.
     */
    private final int mFragmentDataSize;

    public static final int MAX_FRAGMENT_COUNT = 32;
    public static final byte FRAGMENT_COUNT_MASK = (byte) 0x1F;
    public static final byte STANDALONE_FRAGMENT_HEADER = (byte) 0xC0;
    public static final byte INITIAL_FRAGMENT_HEADER = (byte) 0x80;
    public static final byte FINAL_FRAGMENT_HEADER = (byte) 0x40;
    public static final byte INTERMEDIATE_FRAGMENT_HEADER = (byte) 0x00;

    public AperioBleFragmenter(int maxFragmentSize) {

        // Below two there would be no room for data after the header.
        if (maxFragmentSize < 2) {
            throw new FatalError("Fragment size cannot be lower than 2");
        }

        mMaxFragmentSize = maxFragmentSize;

        mFragmentDataSize = mMaxFragmentSize - 1;
    }

    @Override
    public ArrayList<byte[]> getFragmentedFrames(byte[] bytes) {

        final ArrayList<byte[]> fragments = new ArrayList<>();
        appendFragmentedFrames(bytes, fragments);

        return fragments;
    }

    @Override
    public int appendFragmentedFrames(byte[] bytes, Collection<byte[]> outputCollection) {

        // The length goes through a short, so the zero check and the standalone comparison use the
        // narrowed value.
        final short length = Integer.valueOf(bytes.length).shortValue();

        if (length == 0) {
            return 0;
        }

        final ByteArrayOutputStream stream = new ByteArrayOutputStream(mMaxFragmentSize);
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);

        // Number of fragments that follow the initial one. With a size of 20 (19 data bytes) and
        // 40 bytes of data it is 2: one intermediate fragment and one final fragment of 2 bytes.
        final int fragmentCount = getRemainingFragments(length);

        // Starts at 1 to count the initial fragment, which is added before the loop.
        int fragmentsAdded = 1;

        try {
            // If the data all fits in one fragment, don't go through all the fragment logic.
            if (length <= mFragmentDataSize) {
                stream.write(STANDALONE_FRAGMENT_HEADER);
                stream.write(bytes);
                outputCollection.add(stream.toByteArray());
                return 1;
            }

            // The count is masked to its low five bits, so counts at or above MAX_FRAGMENT_COUNT
            // wrap around.
            stream.write(INITIAL_FRAGMENT_HEADER | (fragmentCount & FRAGMENT_COUNT_MASK));

            byte[] fragmentData = new byte[mFragmentDataSize];
            buffer.get(fragmentData);
            stream.write(fragmentData);
            outputCollection.add(stream.toByteArray());
            stream.reset();

            while (buffer.hasRemaining()) {

                int remaining = buffer.remaining();

                if (remaining <= mFragmentDataSize) {
                    stream.write(FINAL_FRAGMENT_HEADER);
                    byte[] finalFragment = new byte[remaining];
                    buffer.get(finalFragment);
                    stream.write(finalFragment);
                } else {
                    // Intermediate headers have zero top bits, so the header byte is just the
                    // count of fragments still to follow. For 21 bytes left with 19 data bytes per
                    // fragment, this is 1.
                    int frameCount = this.getRemainingFragments(buffer.remaining());
                    stream.write((byte) (frameCount & FRAGMENT_COUNT_MASK));
                    fragmentData = new byte[mFragmentDataSize];
                    buffer.get(fragmentData);
                    stream.write(fragmentData);
                }

                outputCollection.add(stream.toByteArray());
                fragmentsAdded++;
                stream.reset();
            }
        } catch (IOException ex) {
            throw new FatalError("Failed to fragment packet frame", ex);
        }

        return fragmentsAdded;
    }

    private int getRemainingFragments(int bytesLeft) {

        // Subtracts one when bytesLeft divides evenly, since the last full chunk is then the final
        // fragment. For 38 bytes, 38/19 = 2 and the remainder is 0, giving 1. For 40 bytes, the
        // remainder is 2 and nothing is subtracted, giving 2.
        int fragments = bytesLeft / this.mFragmentDataSize;

        // If the last fragment can take all remaining data, don't
        // create a fragment for it.
        fragments -= Math.max(0, 1 - (bytesLeft % this.mFragmentDataSize));

        return Math.max(0, fragments);
    }
}
