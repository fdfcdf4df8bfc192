// Stand-in for a Gallagher NFC reader (a device): the reader protocol over the HCE service's APDUs (stubs/, see README).
package accessreader;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.nfc.cardemulation.HostApduService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Stands in for a Gallagher NFC reader (a device): the reader protocol of a {@link SimulatedReader}
 * carried over NFC to the phone's host card emulation service, in the APDUs that
 * NfcBackgroundService answers. A tap selects the credential's AID and sends the reader's config
 * packet (facility id, door name, connection id, second-factor flag); each later exchange is one
 * DATA APDU carrying the reader's next FIDO U2F fragment (or none, to poll), whose answer holds the
 * phone's next fragment. The phone's FF marker drops the connection. NFC frames are cut into
 * fragments of up to 250 bytes (the reader's BLE-sized fragments are joined and cut again).
 */
public class SimulatedNfcReader {
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00};
    private static final byte[] DATA = {(byte) 0x80, 0x10, 0x00, 0x00};
    private static final byte[] AID = {(byte) 0xF0, 0x4D, 0x41, 0x43, 0x43, 0x45, 0x53, 0x53, 0x01};
    private static final short TAG_CONFIG_PACKET = 0x5E10;
    private static final short TAG_FACILITY_ID = 0x4E10;
    private static final short TAG_DOOR_NAME = 0x4E11;
    private static final short TAG_CONNECTION_ID = 0x4E12;
    private static final short TAG_SECOND_FACTOR = 0x4E13;

    private final SimulatedReader mReader;
    private final int mFacilityId;
    private final String mDoorName;
    private final byte[] mConnectionId;
    private static final int FRAGMENT_SIZE = 250;

    private final Deque<byte[]> mToPhone = new ArrayDeque<>();
    private ByteArrayOutputStream mFromReader;
    private int mFromReaderLength;
    private HostApduService mPhone;
    private boolean mDropped;

    public SimulatedNfcReader(SimulatedReader reader, int facilityId, String doorName, byte[] connectionId) {
        mReader = reader;
        mFacilityId = facilityId;
        mDoorName = doorName;
        mConnectionId = connectionId;
    }

    /** The phone is held to the reader; false when it does not take the reader's AID. */
    public boolean tap(HostApduService phone) {
        mPhone = phone;
        mDropped = false;
        mToPhone.clear();
        mFromReader = null;
        mReader.connected(null, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                fromReader(characteristic.getValue().clone());
            }
        });
        if (!ok(phone.processCommandApdu(apdu(SELECT, AID), null))) {
            return false;
        }
        byte[] facility = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mFacilityId).array();
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        config.writeBytes(tlv(TAG_FACILITY_ID, Arrays.copyOf(facility, 3)));
        config.writeBytes(tlv(TAG_DOOR_NAME, mDoorName.getBytes(StandardCharsets.UTF_8)));
        config.writeBytes(tlv(TAG_CONNECTION_ID, mConnectionId));
        config.writeBytes(tlv(TAG_SECOND_FACTOR, new byte[]{0}));
        byte[] packet = tlv(TAG_CONFIG_PACKET, config.toByteArray());
        queueFrame(packet);
        return true;
    }

    /** A fragment the reader sent: pings go on as they are, a command frame once it is whole. */
    private void fromReader(byte[] fragment) {
        if (fragment[0] == (byte) 0x81) {
            mToPhone.add(fragment);
            return;
        }
        if (fragment[0] == (byte) 0x83) {
            mFromReaderLength = ((fragment[1] & 0xFF) << 8) | (fragment[2] & 0xFF);
            mFromReader = new ByteArrayOutputStream();
            mFromReader.write(fragment, 3, fragment.length - 3);
        } else if (mFromReader != null) {
            mFromReader.write(fragment, 1, fragment.length - 1);
        }
        if (mFromReader != null && mFromReader.size() >= mFromReaderLength) {
            queueFrame(mFromReader.toByteArray());
            mFromReader = null;
        }
    }

    /** A command frame (0x83, big-endian length) in fragments of up to 250 bytes, numbered from 0 on. */
    private void queueFrame(byte[] message) {
        int first = Math.min(message.length, FRAGMENT_SIZE - 3);
        ByteArrayOutputStream fragment = new ByteArrayOutputStream();
        fragment.write(0x83);
        fragment.write(message.length >> 8);
        fragment.write(message.length);
        fragment.write(message, 0, first);
        mToPhone.add(fragment.toByteArray());
        int sequence = 0;
        for (int offset = first; offset < message.length; offset += FRAGMENT_SIZE - 1) {
            fragment = new ByteArrayOutputStream();
            fragment.write(sequence++ & 0x7F);
            fragment.write(message, offset, Math.min(FRAGMENT_SIZE - 1, message.length - offset));
            mToPhone.add(fragment.toByteArray());
        }
    }

    /**
     * One DATA APDU: the reader's next fragment (if any) to the phone, the phone's answer to the
     * reader. False once the phone dropped the connection or refused the APDU.
     */
    public boolean exchange() {
        if (mDropped) {
            return false;
        }
        byte[] answer = mPhone.processCommandApdu(apdu(DATA, mToPhone.isEmpty() ? new byte[0] : mToPhone.poll()), null);
        if (!ok(answer)) {
            mDropped = true;
            return false;
        }
        byte[] fragment = Arrays.copyOf(answer, answer.length - 2);
        if (fragment.length == 1 && fragment[0] == (byte) 0xFF) {
            mDropped = true;
            return false;
        }
        if (fragment.length > 0) {
            mReader.dataCharacteristic().setValue(fragment);
        }
        return true;
    }

    /** The reader walked away (the field is lost). */
    public void leave(int reason) {
        mPhone.onDeactivated(reason);
    }

    private static boolean ok(byte[] answer) {
        return answer.length >= 2 && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0;
    }

    private static byte[] apdu(byte[] header, byte[] body) {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.writeBytes(header);
        if (body.length > 0) {
            apdu.write(body.length);
            apdu.writeBytes(body);
        }
        apdu.write(0);
        return apdu.toByteArray();
    }

    private static byte[] tlv(short tag, byte[] value) {
        return ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(tag).putShort((short) value.length).put(value).array();
    }
}
