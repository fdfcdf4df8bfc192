// Stand-in for an "RFIDeas" BLE badge reader (a device): records what the phone writes to its badge characteristic (stubs/, see README).
package accessreader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for an "RFIDeas" BLE badge reader (a device) that RNSelmeRex.scanAccessibleDevices writes the badge to:
 * it advertises its name and its service, and keeps every value the phone writes to its badge characteristic.
 */
public class BadgeWriterReader {
    public static final UUID SERVICE_UUID = UUID.fromString("0000A800-0000-1000-8000-00805F9B0C27");
    public static final UUID BADGE_CHARACTERISTIC_UUID = UUID.fromString("0000aa00-0000-1000-8000-00805f9b0c27");

    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final BluetoothGattService mService = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final List<byte[]> mWritten = new ArrayList<>();

    public BadgeWriterReader(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
        mService.addCharacteristic(new BluetoothGattCharacteristic(BADGE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                if (value != null) {
                    mWritten.add(value.clone());
                }
                return super.setValue(value);
            }
        });
    }

    /** One advertising packet: flags, the service UUID, the name "RFIDeas". */
    public ScanResult advertisement() {
        final byte[] name = "RFIDeas".getBytes(StandardCharsets.UTF_8);
        final ByteBuffer packet = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        packet.put((byte) 17).put((byte) 0x07)
                .putLong(SERVICE_UUID.getLeastSignificantBits())
                .putLong(SERVICE_UUID.getMostSignificantBits());
        packet.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return new ScanResult(mDevice, ScanRecord.parseFromBytes(packet.array()), mRssi, SystemClock.elapsedRealtimeNanos());
    }

    /** The service the phone discovers after connecting. */
    public BluetoothGattService gattService() {
        return mService;
    }

    /** The values written to the badge characteristic, oldest first. */
    public List<byte[]> getWritten() {
        return mWritten;
    }
}
