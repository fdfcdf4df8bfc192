/*
 * Reassembles a lock's BLE notification fragments into whole frames and publishes them, along with
 * protocol errors, as a single byte[] stream. Each fragment passes through enqueueFragment, which
 * checks its size, masks the first byte down to its top three bits, and sends the rest to one
 * FragmentHandler method. mStream is the shared buffer for a frame being built: initial fragments
 * reset it and start it, intermediate fragments add to it, and final fragments emit it and clear
 * it. A timer is rearmed on every initial and intermediate fragment and stopped on the final one,
 * so a stalled frame ends the stream with an error. Frames and errors both go through
 * mSubjectDefragmentedFrame, and getData returns this object, whose subscribers are forwarded to
 * that subject.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.UnicastSubject;
import com.mellarel.rx.subscriptions.SerialSubscription;
import com.mellarel.rx.subscriptions.Subscriptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts BLE fragmented data into a stream of bytes.
 *
 */
class AperioBleDefragmenter extends Observable<byte[]> implements DataDefragmenter {

    /**
     * Single outlet for every result: whole frames, an empty array when a transaction ends
     * successfully, and every error.
     */
    private final UnicastSubject<byte[]> mSubjectDefragmentedFrame;
    /**
     * Holds the partial frame. A non-zero size is how the handlers know that an initial fragment
     * has been seen, because payloads are never empty.
     */
    private final ByteArrayOutputStream mStream = new ByteArrayOutputStream();
    private final int mMaxFragmentSize;
    private final int mFragmentTimeoutMilliseconds;
    /**
     * Holds the pending timeout; setting a new subscription here replaces the one held before.
     */
    private final SerialSubscription mFragmentTimeoutSubscription = new SerialSubscription();
    private final FragmentHandler mFragmentHandler = new FragmentHandler();

    private static final Logger LOG = LoggerFactory.getLogger(AperioBleDefragmenter.class);

    /**
     * Keeps the top three bits of the header, so 0x83 masks to 0x80 and is treated as an initial
     * fragment. The low five bits are ignored everywhere except the extension check.
     */
    public static final byte HEADER_BYTE_MASK = (byte) 0xE0;
    public static final byte STANDALONE_FRAGMENT_HEADER = (byte) 0xC0;
    public static final byte INITIAL_FRAGMENT_HEADER = (byte) 0x80;
    public static final byte FINAL_FRAGMENT_HEADER = (byte) 0x40;
    public static final byte INTERMEDIATE_FRAGMENT_HEADER = (byte) 0x00;
    /**
     * Compared against the full, unmasked header, so of the headers whose masked value is 0xE0,
     * only 0xE1 counts as end of transaction.
     */
    public static final byte END_OF_TRANSACTION_HEADER = (byte) 0xE1;
    public static final byte EXTENSION_TYPE_HEADER = (byte) 0xE0;

    public static final int FRAGMENT_TIMEOUT_MILLISECONDS = 1000;

    public static AperioBleDefragmenter create(int maxFragmentSize) {
        return create(maxFragmentSize, FRAGMENT_TIMEOUT_MILLISECONDS);
    }

    public static AperioBleDefragmenter create(int maxFragmentSize, int fragmentTimeoutMilliseconds) {

        final UnicastSubject<byte[]> subject = UnicastSubject.create();

        // The Observable's OnSubscribe hands each subscriber straight to the subject, so
        // subscribing to this object is the same as subscribing to the subject that the handlers
        // feed.
        return new AperioBleDefragmenter(
                maxFragmentSize,
                fragmentTimeoutMilliseconds,
                subscriber -> subject.subscribe(subscriber),
                subject
        );
    }

    @Override
    public Observable<byte[]> getData() { return this; }

    private AperioBleDefragmenter(
            int maxFragmentSize,
            int fragmentTimeoutMilliseconds,
            OnSubscribe<byte[]> subscribe,
            UnicastSubject<byte[]> subjectDefragmentedFrame) {
        super(subscribe);

        mSubjectDefragmentedFrame = subjectDefragmentedFrame;

        mMaxFragmentSize = maxFragmentSize;
        mFragmentTimeoutMilliseconds = fragmentTimeoutMilliseconds;
    }

    /**
     * Starts a timer. Whenever this timer elapses, a "fragments received too far
     * apart" error will be emitted via the mSubjectDefragmentedFrame subject. If the timer is
     * refreshed before it elapses, it will reset itself.
     */
    private void refreshFragmentTimer() {

        // A timeout of zero or less turns the timer off, so frames may stall for any length of
        // time.
        if (mFragmentTimeoutMilliseconds > 0) {
            // Each call drops the previous countdown and starts a fresh one, so the deadline is
            // measured from the latest fragment.
            mFragmentTimeoutSubscription.set(
                    Observable.timer(mFragmentTimeoutMilliseconds, TimeUnit.MILLISECONDS, Clock.wrap(AndroidMainThreadScheduler.instance()))
                        .subscribe(
                                new NextErrorSubscriber<Long>(){
                                    @Override
                                    public void onNext(Long timeElapsed) {
                                        LOG.error("No fragment received following the last within 1 second");
                                        mSubjectDefragmentedFrame.onError(
                                                new AperioFrameInvalidFragmentsException("Timeout waiting for next fragment"));
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        LOG.error("Fragment timeout threw an error", e);
                                        mSubjectDefragmentedFrame.onError(
                                                new AperioFrameInvalidFragmentsException("Nested error in timeout waiting for next fragment"));
                                    }
                                }
                        )
            );
        }
    }

    /**
     * Setting an empty subscription cancels any pending countdown without starting another.
     */
    private void stopFragmentTimer() {
        mFragmentTimeoutSubscription.set(Subscriptions.empty());
    }

    private class FragmentHandler {

        /**
         * Gets no length check beyond the one in enqueueFragment; the count bits in the header are
         * masked off before this point.
         */
        private void initialFragment(byte[] fragmentPayload) throws IOException {
            // If we're starting a new fragment, we should
            // clear out our previous one. This will result
            // in a partially parsed packet to be ignored.
            if (mStream.size() > 0) {
                mStream.reset();
            }

            LOG.debug("Initial Fragment received");
            // Armed before the write, so the new frame's deadline applies even though any earlier
            // partial frame was just discarded.
            refreshFragmentTimer();

            mStream.write(fragmentPayload);
        }

        /**
         * Emitted as it arrives, without touching mStream or the timer, so a frame already in
         * progress is still waiting for its remaining fragments.
         */
        private void standaloneFragment(byte[] fragmentPayload) {
            LOG.debug("Standalone fragment received");
            mSubjectDefragmentedFrame.onNext(fragmentPayload);
        }

        private void intermediateFragment(byte[] fragmentPayload) throws IOException {

            // If we've received an intermediate fragment without
            // a preceding start fragment, something has gone wrong.
            if (mStream.size() == 0) {
                // The fragment is dropped, and no timer is started for it.
                mSubjectDefragmentedFrame.onError(
                        new AperioFrameInvalidFragmentsException(
                                "Intermediate Fragment received before an Initial fragment!"
                        ));
                return;
            }

            LOG.debug("Intermediate Fragment received");
            // Each intermediate fragment pushes the deadline back.
            refreshFragmentTimer();

            mStream.write(fragmentPayload);
        }

        private void finalFragment(byte[] fragmentPayload) throws IOException {

            // If we've received a final fragment without
            // a preceding start fragment, something has gone wrong.
            if (mStream.size() == 0) {
                // Fails the same way as the intermediate case; nothing is written or emitted.
                mSubjectDefragmentedFrame.onError(
                        new AperioFrameInvalidFragmentsException("Final Fragment received before an Initial fragment!"));
                return;
            }

            LOG.debug("Final Fragment received");
            // Stopped before emitting, so a timer firing late cannot report an error for a frame
            // that is already complete.
            stopFragmentTimer();

            mStream.write(fragmentPayload);
            mSubjectDefragmentedFrame.onNext(mStream.toByteArray());
            // Clearing the buffer returns the handler to "no frame in progress", so the next
            // fragment must be initial or standalone.
            mStream.reset();
        }

        /**
         * payload always has at least one byte, because enqueueFragment rejects fragments shorter
         * than two bytes, so reading fragmentPayload[0] is within bounds.
         */
        private void extensionFragment(byte fragmentHeader, byte[] fragmentPayload) {

            // Should be expecting 1 byte long extension type.
            AperioBleStatus status = fragmentHeader == END_OF_TRANSACTION_HEADER ? AperioBleStatus.parse(fragmentPayload[0]) : null;

            // status is null either when the header is not END_OF_TRANSACTION_HEADER or when parse
            // returns null for the byte. Both cases take the error branch.
            if (status != null) {
                if (status == AperioBleStatus.SUCCESS) {
                    // A successful end of transaction shows up downstream as a zero-length frame.
                    mSubjectDefragmentedFrame.onNext(new byte[0]);
                } else {
                    mSubjectDefragmentedFrame.onError(new AperioBleStatusException(status));
                }
            } else {
                LOG.error("Extension fragment received but was not in accepted range {}", fragmentHeader);
                mSubjectDefragmentedFrame.onError(
                        new AperioFrameInvalidFragmentsException("Unexpected -" + Util.byteArrayToHexString(fragmentPayload)));
            }
        }
    }

    @Override
    public void enqueueFragment(byte[] fragment) {

        // Errors here are reported through the subject and not thrown, so the caller gets no sign
        // of the failure.
        if (fragment.length > mMaxFragmentSize) {
            mSubjectDefragmentedFrame.onError(new AperioFrameInvalidFragmentsException("Fragment larger than maximum size!"));
            return;
        }

        // Needs one header byte and at least one payload byte; an empty array also ends up here.
        if (fragment.length < 2) {
            mSubjectDefragmentedFrame.onError(new AperioFrameInvalidFragmentsException("Fragment has no payload!"));
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(fragment);

        byte header = buffer.get();
        byte maskedHeader = (byte) (header & HEADER_BYTE_MASK);

        try {

            // Copies everything after the header, so the payload is fragment.length - 1 bytes
            // long.
            byte[] payload = new byte[buffer.remaining()];
            buffer.get(payload);

            switch (maskedHeader) {
                case INITIAL_FRAGMENT_HEADER: {
                    mFragmentHandler.initialFragment(payload);
                    break;
                }

                case STANDALONE_FRAGMENT_HEADER: {
                    mFragmentHandler.standaloneFragment(payload);
                    break;
                }

                case INTERMEDIATE_FRAGMENT_HEADER: {
                    mFragmentHandler.intermediateFragment(payload);
                    break;
                }

                case FINAL_FRAGMENT_HEADER: {
                    mFragmentHandler.finalFragment(payload);
                    break;
                }

                case EXTENSION_TYPE_HEADER: {
                    mFragmentHandler.extensionFragment(header, payload);
                    break;
                }

                // Reached for masked values 0x20, 0x60 and 0xA0, the three top-bit patterns that
                // have no handler.
                default:
                    mSubjectDefragmentedFrame.onError(
                            new AperioFrameInvalidFragmentsException("Unexpected -" + Util.byteArrayToHexString(payload)));
                    break;
            }


        } catch (IOException ex) {
            // The catch is needed because ByteArrayOutputStream.write(byte[]) is declared on
            // OutputStream with IOException.
            mSubjectDefragmentedFrame.onError(
                    new IOException("Failed to write frame to packet stream", ex));
        }
    }
}
