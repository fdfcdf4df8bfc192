/*
 * Reassembles length-prefixed frames from fragments and publishes each completed frame, and each
 * ping fragment as it arrives, to subscribers of this observable. A command fragment starts a
 * frame with a two-byte length and the first chunk of payload. Each continuation fragment starts
 * with a sequence number that must run 0, 1, 2 and so on, and its payload is appended until the
 * collected byte count equals the announced length. The stream, the counters and the expected
 * sequence number carry over between calls, so fragments must be enqueued in arrival order from a
 * single source.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

class FidoU2fDefragmenter extends Observable<byte[]> implements DataDefragmenter {
    /**
     * As bytes these are 0x81 (ping) and 0x83 (command), so they cannot collide with a sequence
     * number, which stays between 0 and 0x7F.
     */
    static final byte PACKET_FRAME_PING = -127;
    private static final byte PACKET_FRAME_COMMAND = -125;

    private final PublishSubject<byte[]> mSubjectDefragmentedFrame;

    private final ByteArrayOutputStream mStream = new ByteArrayOutputStream();

    private final int mMaxFragmentSize;

    /**
     * These hold the announced frame length and the number of bytes collected so far; a frame is
     * emitted when the two are equal.
     */
    private int mQueueBufferSize = 0;
    private int mQueueCurrentIndex = 0;
    private int mExpectedFragmentSequenceNum = 0;

    private FidoU2fDefragmenter(
            final int maxFragmentSize,
            final OnSubscribe<byte[]> onSubscribe,
            final PublishSubject<byte[]> subjectDefragmentedFrame
    ) {
        super(onSubscribe);

        // At least one payload byte must fit after the 1-byte header and 2-byte length of a
        // command fragment.
        if (maxFragmentSize <= 3) {
            throw new IllegalArgumentException("maxFragmentSize must be at greater than 3");
        }
        mSubjectDefragmentedFrame = subjectDefragmentedFrame;

        mMaxFragmentSize = maxFragmentSize;
    }

    public static FidoU2fDefragmenter create(final int maxFragmentSize) {
        final PublishSubject<byte[]> subjectDefragmentedFrame = PublishSubject.create();

        // Subscribers to this observable are forwarded to the subject, so every onNext on the
        // subject reaches them.
        return new FidoU2fDefragmenter(
                maxFragmentSize,
                subscriber -> subjectDefragmentedFrame.subscribe(subscriber),
                subjectDefragmentedFrame
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enqueueFragment(final byte[] fragment) throws FrameInvalidFragmentsException {
        final ByteBuffer bb = ByteBuffer.wrap(fragment);

        final byte frameHeader = bb.get();
        byte[] temp;

        try {
            if (frameHeader == PACKET_FRAME_COMMAND) {
                // Clear the stream and initialise the parsing state.
                mStream.reset();

                mQueueCurrentIndex = 0;
                mExpectedFragmentSequenceNum = 0;

                // The length is read big-endian and masked to the range 0 to 65535.
                mQueueBufferSize = bb.getShort() & 0x0000FFFF;

                // The first chunk is at most what fits after the 3 header bytes. For example, with
                // maxFragmentSize 20 and length 40, 17 bytes are copied here, and continuations 0
                // and 1 with 19 and 4 payload bytes bring the count to 40.
                if (mQueueBufferSize > (mMaxFragmentSize - 3)) {
                    temp = new byte[mMaxFragmentSize - 3];
                } else {
                    temp = new byte[mQueueBufferSize];
                }

                bb.get(temp);

                mStream.write(temp);
                mQueueCurrentIndex += temp.length;
            } else if (frameHeader == PACKET_FRAME_PING) {
                // A ping is emitted whole, header included, and discards any partly collected
                // frame.
                mSubjectDefragmentedFrame.onNext(fragment);
                mStream.reset();
                mQueueBufferSize = 0;
                mQueueCurrentIndex = 0;
                mExpectedFragmentSequenceNum = 0;
                // Do not process any more of this fragment.
                return;
            } else if (frameHeader != mExpectedFragmentSequenceNum) {
                throw new FidoFrameInvalidFragmentsException("Fragment sequence out of order");
            } else {
                // The payload is the rest of the fragment after the 1 byte sequence header.
                temp = new byte[fragment.length - 1];

                bb.get(temp);

                mStream.write(temp);
                mQueueCurrentIndex += temp.length;
                ++mExpectedFragmentSequenceNum;

                // Sequence numbers wrap from 0x7F back to 0.
                if (mExpectedFragmentSequenceNum > 0x7F) {
                    mExpectedFragmentSequenceNum = 0;
                }
            }
        } catch (final IOException e) {
            throw new FatalError("Failed to write frame to packet stream", e);
        }

        // If completed the buffer, then send the frame.
        if (mQueueCurrentIndex == mQueueBufferSize) {
            final byte[] frame = mStream.toByteArray();

            mSubjectDefragmentedFrame.onNext(frame);

            mStream.reset();
        }
    }

    @Override
    public Observable<byte[]> getData() {
        return this;
    }
}
