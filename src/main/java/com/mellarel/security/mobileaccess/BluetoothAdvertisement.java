package com.mellarel.security.mobileaccess;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Encapsulates the details of a single BLE advertisement - not meant to be created by client code.
 * <p>
 * The manufacturer data is parsed to retrieve reader parameters such as auto/manual connection parameters.
 */
public class BluetoothAdvertisement
{
    /**
     * Used for GGL enhanced packed structure manufacturer specific data
     */
    static final short GGL_MANUFACTURER_ID = 0x03C9;

    private final BluetoothPeripheral mPeripheral;
    private final int mRssi;

    /**
     * In dB
     */
    private double mPathLoss;

    /**
     * Above Bluetooth 4.0 core specification, advertisement flags have the following structure:
     * +---------------+
     * |               |
     * | 01  00  00  00|
     * |       | | | | |
     * |       | | | +---- LE Limited Discoverable Mode
     * |       | | +------ LE General Discoverable Mode
     * |       | +-------- BR/EDR Not Supported
     * |       +---------- Simultaneous LE and BR/EDR(Controller)
     * +-----------------+
     */
    private int mFlags;

    /**
     * The advertised device name.
     */
    private String mDeviceName;

    /**
     * UUID of the Bluetooth service which advertised the device
     */
    private UUID mServiceUuid;

    /**
     * Structure containing all reader specific parameters
     */
    private BluetoothReaderParameters mBluetoothReaderParameters;

    /**
     * Advertised transmit power level of the Bluetooth interface on the peripheral.
     */
    private int mTxPower;

    /**
     * Flag to indicate if it is safe to automatically connect to the peripheral.
     */
    private boolean mAllowAutoConnect;

    private double mSensitivity;

    /**
     * Parsing must run first, because the path loss below reads the Tx power that parsing sets.
     */
    BluetoothAdvertisement(BluetoothPeripheral bluetoothPeripheral, ScanResult scanResult, double sensitivity)
    {
        parseScanResult(scanResult);

        mPeripheral = bluetoothPeripheral;
        mRssi = scanResult.getRssi();
        mSensitivity = sensitivity;
        mPathLoss = BleUtils.calculatePathLossAdjustedByDBm(getTxPower(), scanResult.getRssi(), sensitivity);
    }

    /**
     * Builds the advertisement from raw advertising bytes instead of a ScanRecord. Fields absent
     * from the packet keep their defaults of 0 or null.
     */
    public BluetoothAdvertisement(BluetoothPeripheral peripheral, int rssi, byte[] packet, double sensitivity)
    {
        parsePacket(ByteBuffer.wrap(packet));

        mPeripheral = peripheral;
        mRssi = rssi;
        mSensitivity = sensitivity;
        mPathLoss = BleUtils.calculatePathLossAdjustedByDBm(getTxPower(), rssi, sensitivity);
    }

    private void parseScanResult(ScanResult scanResult)
    {
        final ScanRecord scanRecord = scanResult.getScanRecord();

        // Without a scan record every parsed field keeps its default: flags and Tx power are 0,
        // and name, UUID and reader parameters are null.
        if (scanRecord == null) {
            return;
        }

        mFlags = scanRecord.getAdvertiseFlags();

        // ScanRecord reports Integer.MIN_VALUE when the packet carries no Tx power level. 0x0C is
        // 12 dBm.
        if ((mTxPower = scanRecord.getTxPowerLevel()) == Integer.MIN_VALUE) {
            mTxPower = 0x0C; //Default when no transmit power level is advertised
        }

        // Only the first advertised service UUID is used, and reader parameters are parsed only
        // when a UUID exists.
        if (scanRecord.getServiceUuids() != null && !scanRecord.getServiceUuids().isEmpty()) {
            mServiceUuid = scanRecord.getServiceUuids().get(0).getUuid();
            mBluetoothReaderParameters = VendorBluetoothService.parseReaderParameters(mServiceUuid, scanRecord.getManufacturerSpecificData(), mTxPower);
        }

        else {
            mServiceUuid = null;
            mBluetoothReaderParameters = null;
        }

        mDeviceName = scanRecord.getDeviceName();
    }

    /**
     * Walks length-type-value structures. For example, bytes 02 01 06 give length 2, type 0x01
     * (flags) and value {0x06}. The length counts the type byte, hence dataLength - 1 value bytes.
     * A repeated type keeps its last value.
     */
    private void parsePacket(ByteBuffer scanRecord)
    {
        final Map<Byte, byte[]> elements = new HashMap<>();

        while (scanRecord.remaining() > 0) {

            // Masked so that lengths above 127 read as 128 to 255 instead of negative.
            final int dataLength = scanRecord.get() & 0xff;

            //data length of zero signifies we reached the end of the packet
            if (dataLength == 0) break;

            //element extends beyond the end of the packet
            if (dataLength > scanRecord.remaining()) break;

            final byte dataType = scanRecord.get();

            final byte[] dataValue = new byte[dataLength - 1];
            scanRecord.get(dataValue, 0, dataValue.length);
            elements.put(dataType, dataValue);
        }

        //Flags
        if (elements.get((byte) 1) != null && elements.get((byte) 1).length > 0) {
            //Flags should be a short due to unsigned property
            mFlags = elements.get((byte) 1)[0];
        }

        //Tx power level
        if (elements.get((byte) 10) != null && elements.get((byte) 10).length > 0) {
            // The byte is signed dBm, so 0xF4 reads as -12. No default applies here, unlike
            // parseScanResult, so an absent level leaves 0.
            mTxPower = elements.get((byte) 10)[0];
        }

        //Manufacturer specific data
        if (elements.get((byte) -1) != null && elements.get((byte) -1).length >= 2) {
            final byte[] mfgData = elements.get((byte) -1);
            // The company ID is little-endian: mfgData {0xC9, 0x03} gives 0x03C9. The bytes after
            // the two ID bytes go to the reader-parameter parser.
            final int mfgId = (mfgData[1] & 0xff) << 8;
            final short manufacturerId = (short) (mfgId + (mfgData[0] & 0xff));

            //Only recognized vendor is for GGL, if it doesn't match here, we don't care
            if (manufacturerId == GGL_MANUFACTURER_ID) {
                mBluetoothReaderParameters = GallagherDoorBluetoothReaderParameters.parse(Arrays.copyOfRange(mfgData, 2, mfgData.length), manufacturerId);
            }
        }


        //Complete local name
        if (elements.get((byte) 9) != null) {
            // The complete name wins over the shortened one when both are present.
            mDeviceName = new String(elements.get((byte) 9));
        }

        //Shortened local name
        else if (elements.get((byte) 8) != null) {
            mDeviceName = new String(elements.get((byte) 8));
        }

        //Complete list of 128-bit service UUIDs
        if (elements.get((byte) 7) != null) {
            // The complete UUID list wins over the incomplete one when both are present.
            mServiceUuid = UuidUtils.asUuid(elements.get((byte) 7));
        }

        //Incomplete list of 128-bit service UUIDs
        else if (elements.get((byte) 6) != null) {
            mServiceUuid = UuidUtils.asUuid(elements.get((byte) 6));
        }
    }

    /**
     * Returns the generic peripheral represented by this advertisement packet
     *
     * @return Peripheral advertiser
     */
    public BluetoothPeripheral getPeripheral()
    {
        return mPeripheral;
    }

    /**
     * See {@link BluetoothAdvertisement#mFlags} for more information on flags structure for BT4.0+.
     *
     * @return A bitmask representation of advertisement flags
     */
    public int getFlags()
    {
        return mFlags;
    }

    /**
     * The local device name from the advertisement packet.
     *
     * @return Advertised name of the bluetooth peripheral
     */
    public String getDeviceName()
    {
        return mDeviceName;
    }

    /**
     * Return of the service UUID that advertised the peripheral.
     *
     * @return Service UUID that advertised this peripheral (nullable)
     */
    public UUID getServiceUUID()
    {
        return mServiceUuid;
    }

    /**
     * Get the Bluetooth reader parameters for this advertisement if available, otherwise null.
     *
     * @return Bluetooth reader parameters for this advertisement if available
     */
    public BluetoothReaderParameters getBluetoothReaderParameters()
    {
        return mBluetoothReaderParameters;
    }

    /**
     * See {@link BluetoothAdvertisement#mTxPower} for more information.
     *
     * @return Transmitter power of the advertising device
     */
    public int getTxPower()
    {
        return mTxPower;
    }

    /**
     * The raw RSSI reading is the absolute value of received power at the receiver as reported by the Bluetooth controller.
     *
     * @return The dBm reading of signal strength for the advertiser
     */
    public int getRssi()
    {
        return mRssi;
    }

    /**
     * The path loss calculated from {@link BluetoothAdvertisement#getTxPower()}, {@link BluetoothAdvertisement#mRssi} and
     * {@link BluetoothAdvertisement#mSensitivity}.
     *
     * @return Path loss value useful for comparison between advertisers
     */
    public double getPathLoss()
    {
        return mPathLoss;
    }

    public double getSensitivity()
    {
        return mSensitivity;
    }

    /**
     * Sets the sensitivity on the record and recalculates the path loss with it.
     *
     * @param sensitivity adjustment used in the path loss calculation
     */
    public void setSensitivity(final double sensitivity)
    {
        mSensitivity = sensitivity;
        // Recomputed from the stored Tx power and RSSI, so a new sensitivity does not need the
        // original scan.
        mPathLoss = BleUtils.calculatePathLossAdjustedByDBm(mTxPower, mRssi, sensitivity);
    }

    /**
     * If possible to connect the advertiser without requiring a user action.
     *
     * @return If the advertiser can try to auto-connect without a user action
     */
    public boolean allowedToAutoConnect()
    {
        return mAllowAutoConnect;
    }

    public void setAllowAutoConnect(boolean allowAutoConnect)
    {
        mAllowAutoConnect = allowAutoConnect;
    }

    @Override
    public String toString()
    {
        return "{BluetoothPeripheral:" + getPeripheral().toString() + "}\n" +
               "{PathLoss:" + getPathLoss() + "}\n" +
               "{Flags:" + getFlags() + "}\n" +
               "{DeviceName:" + getDeviceName() + "}\n" +
               "{ServiceUUID:" + getServiceUUID() + "}\n" +
               "{TxPower:" + getTxPower() + "}\n" +
               "{BluetoothReaderParameters:" + getBluetoothReaderParameters() + "}\n" +
               "{Rssi:" + getRssi() + "}\n" +
               "{Sensitivity:" + getSensitivity() + "}\n" +
               "{AllowAutoConnect:" + allowedToAutoConnect() + "}";
    }

    /**
     * Determines if the {@link BluetoothPeripheral} this advertising packet represents is within discovery range (ie. auto/manual
     * connect) using the reader parameters of this advertisement.
     *
     * @return If the peripheral is in discovery range (pathloss <= manual/auto connect values as appropriate)
     */
    boolean isWithinDiscoveryRange()
    {
        // Without reader parameters there is no threshold, so the peripheral never counts as in
        // range.
        if (mBluetoothReaderParameters == null) return false;

        // Lower path loss means closer. Either threshold suffices, so the larger one decides. With
        // the defaults 45 and 64, a path loss of 50 is in range.
        return mPathLoss <= mBluetoothReaderParameters.getManualConnectPathLoss() ||
               mPathLoss <= mBluetoothReaderParameters.getAutoConnectPathLoss();
    }
}
