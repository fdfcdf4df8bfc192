/*
 * Measures the round-trip time of a random 16-byte challenge over a Bluetooth connection. A reply
 * is accepted only if it is fast enough and its payload decodes back to the challenge, using a key
 * derived from the connection's manufacturer-specific advertisement data. A rejected or malformed
 * reply triggers a new challenge, and the loop runs until one passes or the timeout fires. Other
 * connection types get 0 at once. PingState carries the send time and last connection interval
 * between replies and to the timeout log.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Scheduler;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PingHelper {
    private static final Logger LOG = LoggerFactory.getLogger(PingHelper.class);

    private PingHelper() {
    }

    public static Observable<Long> ping(GenericConnection connection, Scheduler scheduler,
        Random random, int powerLevel, int maxThreshold, int timeout) {
        if (connection instanceof BluetoothConnection) {
            return ping((BluetoothConnection)connection, scheduler, random, powerLevel, maxThreshold, timeout);
        }

        // Non-Bluetooth connections skip measurement and report a zero round-trip time on the
        // given scheduler.
        return Observable.just(0L).observeOn(scheduler);
    }
    
    public static Observable<Long> ping(BluetoothConnection connection, Scheduler scheduler,
        Random random, int powerLevel, int maxThreshold, int timeout) {

        // Created outside unsafeCreate, so every subscription to the returned observable and the
        // error logger share this one state.
        final PingState state = new PingState();
        return Observable.<Long>unsafeCreate(s -> {
            // Byte 0 is fixed at 0x81, and a reply must start with the same byte. Bytes 1 to 16
            // are random and are what verifyPing compares against.
            final byte[] pingCommand = new byte[17];
            random.nextBytes(pingCommand);
            pingCommand[0] = (byte)0x81;

            // The send time is taken just before sending, so the round trip covers the send as
            // well as the wait.
            state.reset(scheduler.now());
            connection.sendRaw(pingCommand);

            // Adding the data subscription to s means unsubscribing, including through the
            // timeout, also stops listening for replies.
            s.add(
                connection.data()
                    .observeOn(scheduler)
                    .subscribe(response -> {
                        // if we get the right response in a reasonable amount of time then
                        // we get the ping count else we start again
                        if (response.length == 19 && (response[0] == (byte)0x81)) {
                            long count = state.complete(scheduler.now());
                            // The last two reply bytes form a big-endian count of 1.25 ms units;
                            // for example, 0x00, 0x18 gives 24, which is 30.0 ms.
                            int connectionInterval = ((response[response.length - 2] & 0xff) << 8) | (response[response.length - 1] & 0xff);
                            double ms = connectionInterval * 1.25;

                            // set the connection interval
                            state.setConnectionInterval(ms);

                            // For example, a 30 ms interval with powerLevel 5 gives 20 + 60 + 5 =
                            // 85, and a maxThreshold of 60 caps it at 60.
                            double threshold = 20 + (ms * 2) + powerLevel;
                            if (threshold >= maxThreshold) {
                                threshold = maxThreshold;
                            }

                            LOG.debug("Ping RTT: {}, threshold = {}", count, threshold);

                            // The round-trip time is in scheduler.now() units. Decryption only
                            // runs when the time is within the threshold.
                            boolean pingVerified = (count <= threshold) &&
                                verifyPing(connection.getAssociatedConnectionData().getManufacturerSpecificData().getRawData(),
                                    pingCommand, 1, response, 1);
                            // The first verified reply emits its round-trip time and completes, so
                            // only one value is ever emitted.
                            if (pingVerified) {
                                s.onNext(count);
                                s.onCompleted();
                                return;
                            }
                        }

                        // reset clears the interval, so it is saved and restored to keep the last
                        // one available to the timeout log; then a fresh challenge restarts the
                        // timer.
                        double lastInterval = state.getConnectionInterval();
                        state.reset(scheduler.now());
                        state.setConnectionInterval(lastInterval);
                        random.nextBytes(pingCommand);
                        pingCommand[0] = (byte)0x81;
                        connection.sendRaw(pingCommand);
                    }));
        })
            .timeout(timeout, TimeUnit.MILLISECONDS, scheduler)
            .doOnError(e -> LOG.error("Connection Interval: {}", state.getConnectionInterval()));
    }

    /* package accessible for testing */ static boolean verifyPing(byte[] randomKeyIV,
                                                      byte[] ping,
                                                      int pingOffset,
                                                      byte[] pingCount,
                                                      int pingCountOffset) {
        // check that we have valid randomisers
        if (randomKeyIV.length != 8)
            return false;

        // derive a 32-byte key from the randomisers
        final byte[] randomKey = generateKey(32, randomKeyIV);

        // the last two bytes are xor masks for even and odd positions
        byte even = pingCount[pingCount.length - 2];
        // In a 19-byte reply, bytes 1 to 16 are decrypted and the final two act as masks; these
        // are the same two bytes ping reads as the connection interval.
        byte odd = pingCount[pingCount.length - 1];
        // create a new buffer for decryption
        final byte[] decrypted = Util.decrypt(randomKey,
            pingCount,
            pingCountOffset,
            pingCount.length - 2 - pingCountOffset);
        // Positions 0, 2, … of the decrypted data are XORed with the last reply byte, and
        // positions 1, 3, … with the second-to-last.
        for (int index = 0; index < decrypted.length; ++index) {
            if ((index % 2) == 0) {
                decrypted[index] = (byte)(decrypted[index] ^ odd);
            } else {
                decrypted[index] = (byte)(decrypted[index] ^ even);
            }
        }

        // check that they match
        return bytesEqual(ping, pingOffset, decrypted, 0);
    }

    /* package accessible for testing */ static boolean bytesEqual(byte[] buffer1,
                                                     int offset1,
                                                     byte[] buffer2,
                                                     int offset2) {
        // Only the remaining lengths are compared first; for example, a 17-byte challenge at
        // offset 1 leaves 16 bytes, which must equal the decrypted length at offset 0.
        int count = (buffer1.length - offset1);
        if (count != (buffer2.length - offset2)) {
            return false;
        }

        for (int index = offset1, index2 = offset2; index < buffer1.length; ++index, ++index2) {
            if (buffer1[index] != buffer2[index2]) {
                return false;
            }
        }

        return true;
    }

    /* package accessible for testing */ static byte[] generateKey(int desired, byte[] baseData) {
        final byte[] magic = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };

        // Byte i combines baseData[i mod its length] with magic[i mod 32] by XOR. With the 8 bytes
        // verifyPing requires, each base byte fills four positions of the 32-byte key. Empty base
        // data throws ArithmeticException.
        final byte[] key = new byte[desired];
        for (int index = 0; index < desired; ++index) {
            key[index] = (byte)(baseData[index % baseData.length] ^ magic[index % magic.length]);
        }

        return key;
    }

    /**
     * Holds the timing of the current challenge. reset zeroes the interval and clears the receive
     * time.
     */
    private static class PingState
    {
        private long mSendTime;
        private long mReceiveTime;
        private double mReceivedConnectionInterval;

        PingState() {
            this.reset(0);
        }

        long complete(long receiveTime) {
            mReceiveTime = receiveTime;

            // The result is the round-trip time for the challenge sent at the last reset.
            return mReceiveTime - mSendTime;
        }

        void reset(long sendTime) {
            mSendTime = sendTime;
            mReceiveTime = -1;
            mReceivedConnectionInterval = 0;
        }

        void setConnectionInterval(double value) {
            mReceivedConnectionInterval = value;
        }

        double getConnectionInterval() {
            return mReceivedConnectionInterval;
        }
    }
}
