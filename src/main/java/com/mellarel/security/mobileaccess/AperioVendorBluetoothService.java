/*
 * Recognises reader advertisements by a family of service UUIDs in which only the final byte
 * varies. It builds one scan filter per manufacturer id. For matching UUIDs it also supplies
 * advertisement decisions, reader parameters, characteristic UUIDs, connections and authentication
 * processes. Those methods first test the UUID with isAperioReaderServiceUuid, and for other UUIDs
 * they return null, or DEFER in filterAdvertisement. The varying byte is derived from a
 * manufacturer id in aperioReaderServiceUuid and carried over unchanged into the characteristic
 * UUID.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bluetooth service implementation for Aperio locks.
 */
class AperioVendorBluetoothService implements VendorSpecificBluetoothService {

    public static final short APERIO_MANUFACTURER_ID = 0x012E;
    public static final String APERIO_READER_BASE_SERVICE_UUID_STR = "0000ce00-0000-1000-8000-00177aaa00";
    /**
     * The base string with a final byte of 00; it supplies the fixed upper 15 bytes used in
     * comparisons.
     */
    public static final UUID APERIO_READER_BASE_SERVICE_UUID = UUID.fromString(APERIO_READER_BASE_SERVICE_UUID_STR.concat("00"));
    /**
     * Shifting out the low 8 bits drops the final byte, so comparisons ignore it; both sides are
     * shifted the same way, so the sign of the long does not matter.
     */
    public static final long APERIO_READER_BASE_SERVICE_UUID_LSB = APERIO_READER_BASE_SERVICE_UUID.getLeastSignificantBits() >> 8;
    public static final long APERIO_READER_BASE_SERVICE_UUID_MSB = APERIO_READER_BASE_SERVICE_UUID.getMostSignificantBits();
    public static final String APERIO_READER_BASE_CHARACTERISTIC_UUID_STR = "00005500-0000-1000-8000-00177aaa00";
    private static final Logger LOG = LoggerFactory.getLogger(AperioVendorBluetoothService.class);

    /**
     * XORs the four bytes of the int together. The result is appended to the base uuid as hex
     */
    public static UUID aperioReaderServiceUuid(final int manufacturerId) {
        // The id is taken as 4 big-endian bytes; 0x12345678 gives 0x12 ^ 0x34 ^ 0x56 ^ 0x78 =
        // 0x08, so the UUID ends in 08.
        byte[] manufacturerBytes = ByteBuffer.allocate(4).putInt(manufacturerId).array();

        byte xor = 0;
        for (byte b : manufacturerBytes) {
            xor = (byte) (xor ^ b);
        }

        // %02x on a byte prints two hex digits even for negative values, so the UUID string keeps
        // its full length.
        return UUID.fromString(APERIO_READER_BASE_SERVICE_UUID_STR.concat(String.format("%02x", xor)));
    }

    public static boolean isAperioReaderServiceUuid(final UUID serviceUuid) {
        // Matches any UUID that shares the upper 15 bytes of the base, whatever its final byte,
        // which covers every UUID that aperioReaderServiceUuid returns; null never matches.
        return serviceUuid != null && serviceUuid.getMostSignificantBits() == APERIO_READER_BASE_SERVICE_UUID_MSB && (serviceUuid.getLeastSignificantBits() >> 8) == APERIO_READER_BASE_SERVICE_UUID_LSB;
    }

    @Override
    public List<ScanFilter> getScanFilters(final int[] registeredManufacturerIds) {
        List<ScanFilter> filters = new ArrayList<>();

        // one service uuid filter per registered manufacturer id
        for (int id : registeredManufacturerIds) {
            UUID aperioServiceUuid = aperioReaderServiceUuid(id);
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(aperioServiceUuid)).build();
            filters.add(scanFilter);
            LOG.trace("Added BLE service filter: {}", aperioServiceUuid);
        }

        return filters;
    }

    @Override
    public FilterAdvertisementResult filterAdvertisement(final Environment environment, final BluetoothAdvertisement bluetoothAdvertisement, final int[] registeredManufacturerIds, final List<String> autoConnectReaderDenyList) {
        // Non-matching UUIDs are deferred rather than rejected, leaving the decision to another
        // service.
        if (isAperioReaderServiceUuid(bluetoothAdvertisement.getServiceUUID())) {
            // All four conditions must hold for an accept; a matching reader that fails any of
            // them is rejected.
            if (environment.isApplicationForeground() && environment.isScreenOn() && !environment.isDeviceLocked() && bluetoothAdvertisement.isWithinDiscoveryRange()) {
                // Auto-connect stays allowed unless the peripheral id is in the deny list passed
                // in.
                bluetoothAdvertisement.setAllowAutoConnect(!autoConnectReaderDenyList.contains(bluetoothAdvertisement.getPeripheral().getId()));
                return FilterAdvertisementResult.ACCEPT;
            }
            return FilterAdvertisementResult.REJECT;
        } else {
            return FilterAdvertisementResult.DEFER;
        }
    }

    @Override
    public BluetoothReaderParameters parseReaderParameters(final UUID advertisedServiceUuid, final SparseArray<byte[]> manufacturerData, final int rssi) {
        boolean isAperioService = isAperioReaderServiceUuid(advertisedServiceUuid);
        if (!isAperioService) {
            return null;
        } else {
            // A missing SparseArray and a missing entry both reach parse as null.
            byte[] manuData = manufacturerData == null
                    ? null
                    : manufacturerData.get(APERIO_MANUFACTURER_ID);
            return AperioBluetoothReaderParameters.parse(manuData, APERIO_MANUFACTURER_ID, rssi);
        }
    }

    @Override
    public UUID getDoorServiceUuidFromAdvertisedServiceUuid(final UUID advertisedServiceUuid) {
        if (isAperioReaderServiceUuid(advertisedServiceUuid)) {
            return advertisedServiceUuid;
        }
        return null;
    }

    /**
     * Appends the last byte (two hex characters) of the service uuid to the base characteristic uuid
     */
    @Override
    public UUID getCharacteristicUuidFromDoorServiceUuid(final UUID doorServiceUuid) {
        if (isAperioReaderServiceUuid(doorServiceUuid)) {
            String uuidAsString = doorServiceUuid.toString();
            // UUID.toString gives lowercase hex whose last two characters are the final byte, so a
            // door service ending in 08 gives a characteristic ending in 08.
            return UUID.fromString(APERIO_READER_BASE_CHARACTERISTIC_UUID_STR.concat(uuidAsString.substring(uuidAsString.length() - 2)));
        }
        return null;
    }

    @Override
    public BluetoothConnection getConnection(final Context applicationContext, final BluetoothPeripheral peripheral, final BluetoothAssociatedConnectionData data) {
        if (isAperioReaderServiceUuid(data.getAdvertisedServiceUuid())) {
            return new AperioBluetoothConnection(applicationContext, peripheral, data);
        }
        return null;
    }

    @Override
    public AuthenticationProcess getAuthenticationProcess(final UUID advertisedServiceUUID, final Context applicationContext, final GenericConnection connection, final VendorAuthenticationProcessOptions options) {
        if (isAperioReaderServiceUuid(advertisedServiceUUID)) {
            return new AperioAuthenticationProcess(applicationContext, connection, options);
        }
        return null;
    }

}
