// Stand-in for an Aperio lock's BLE side (a device): the lock's messages in Aperio fragments (stubs/, see README).
package aperiolock;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Stands in for an Aperio lock's BLE side (a device): it carries the lock's messages over the
 * Aperio GATT characteristic in 20-byte fragments. A fragment's first byte is its header: 0xC0 a
 * whole message, 0x80 the first of several, 0x00 a middle one, 0x40 the last (the low five bits of
 * 0x80/0x00 count the fragments that follow); 0xE1 with one status byte ends the transaction
 * (0x00 success, 0x01 rejected).
 */
public class AperioLockRadio {
    private static final int FRAGMENT_SIZE = 20;
    private static final byte STATUS_SUCCESS = 0x00;
    private static final byte STATUS_REJECTED = 0x01;

    private final AperioLock mLock;
    private final Consumer<byte[]> mAir;
    private final ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();

    /**
     * @param air receives each fragment the lock sends
     */
    public AperioLockRadio(int facilityId, byte[] aperioKey, Consumer<byte[]> air) {
        mAir = air;
        mLock = new AperioLock(facilityId, aperioKey, this::sendMessage,
                () -> air.accept(new byte[]{(byte) 0xE1, STATUS_REJECTED}));
    }

    public AperioLock getLock() {
        return mLock;
    }

    public void connected() {
        mLock.connected();
    }

    /** One fragment written by the phone. */
    public void onFragment(byte[] fragment) {
        int type = fragment[0] & 0xE0;
        if (type == 0xC0 || type == 0x80) {
            mIncoming.reset();
        }
        mIncoming.write(fragment, 1, fragment.length - 1);
        if (type == 0xC0 || type == 0x40) {
            mLock.receive(mIncoming.toByteArray());
        }
    }

    private void sendMessage(byte[] message) {
        if (message.length == 0) {
            mAir.accept(new byte[]{(byte) 0xE1, STATUS_SUCCESS});
            return;
        }
        int payload = FRAGMENT_SIZE - 1;
        int count = (message.length + payload - 1) / payload;
        for (int i = 0; i < count; i++) {
            int header;
            if (count == 1) {
                header = 0xC0;
            } else if (i == 0) {
                header = 0x80 | (count - 1);
            } else if (i == count - 1) {
                header = 0x40;
            } else {
                header = count - 1 - i;
            }
            byte[] part = Arrays.copyOfRange(message, i * payload, Math.min(message.length, (i + 1) * payload));
            byte[] fragment = new byte[part.length + 1];
            fragment[0] = (byte) header;
            System.arraycopy(part, 0, fragment, 1, part.length);
            mAir.accept(fragment);
        }
    }
}
