/*
 * Recognises Gallagher door readers and mobile readers from their advertised BLE service UUIDs and
 * supplies the scan filters, advertisement filtering, reader parameter parsing, UUID mapping,
 * connection and authentication process for them. Door readers advertise one fixed service UUID
 * and carry their parameters in manufacturer data. Mobile readers advertise a UUID built from a
 * fixed prefix plus a 24-bit facility id. Both kinds map to the door service UUID, so one
 * characteristic, connection type and authentication process serve both. Methods return null, or
 * DEFER when filtering, for a UUID of neither kind.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles identifying and connecting to 'Gallagher' BLE readers: door readers and
 * mobile readers.
 */
class GallagherVendorBluetoothService implements VendorSpecificBluetoothService {

    /**
     * Gallagher services use this Manufacturer ID when sending manufacturer data for a device.
     */
    public static final short GGL_MANUFACTURER_ID = 0x03c9;

    /**
     * Door service UUID.
     */
    public static final UUID DOOR_SERVICE_UUID =
            UUID.fromString("2a2f2018-80a9-487f-b6cd-43afa5aca8a5");

    /**
     * Prefix of the MobileReaderService UUIDs, followed by a 6 hex digit facility id.
     */
    public static final String MOBILE_READER_BASE_SERVICE_UUID_STR =
            "e001beff-b6ff-4832-b4ec-db82ba";

    /**
     * Base MobileReaderService UUID, with a facility id of zero.
     */
    public static final UUID MOBILE_READER_BASE_SERVICE_UUID =
            UUID.fromString(MOBILE_READER_BASE_SERVICE_UUID_STR + "000000");

    /**
     * Upper 16 bits of the least significant 64 bits of the base MobileReaderService UUID.
     */
    public static final long MOBILE_READER_BASE_SERVICE_UUID_LSB =
            MOBILE_READER_BASE_SERVICE_UUID.getLeastSignificantBits() >> 48;

    /**
     * Most significant 64 bits of the MobileReaderService UUID.
     */
    public static final long MOBILE_READER_BASE_SERVICE_UUID_MSB =
            MOBILE_READER_BASE_SERVICE_UUID.getMostSignificantBits();

    /**
     * This is the serial data characteristic, and it is returned only for the door service UUID.
     */
    public static final UUID DOOR_SERVICE_SERIAL_DATA_TRANSFER_UUID =
            UUID.fromString("dc67d5fd-e3b6-4f35-8969-01057317d789");

    private static final Logger LOG =
            LoggerFactory.getLogger(GallagherVendorBluetoothService.class);

    /**
     * Returns the Mobile Reader Service UUID for the given facility id.
     */
    public static UUID mobileReaderServiceUuid(int typeId) {
        // The id is appended as six lowercase hex digits to fill the last UUID group; for example,
        // 0x1234 gives the suffix db82ba001234.
        return UUID.fromString(MOBILE_READER_BASE_SERVICE_UUID_STR
                                       + String.format("%06x", typeId));
    }

    public static boolean isMobileReaderServiceUuid(UUID uuid) {
        // Compares the whole most significant half and only the top 16 bits of the least
        // significant half, so the remaining 48 bits, including the six facility digits, may hold
        // any value.
        return uuid != null &&
                       uuid.getMostSignificantBits() == MOBILE_READER_BASE_SERVICE_UUID_MSB &&
                       uuid.getLeastSignificantBits() >> 48 == MOBILE_READER_BASE_SERVICE_UUID_LSB;
    }

    /**
     * Returns whether the UUID is the door service UUID.
     */
    public static boolean isGallagherDoorServiceUuid(UUID serviceUUID) {
        return serviceUUID != null && serviceUUID.equals(DOOR_SERVICE_UUID);
    }

    @Override
    public List<ScanFilter> getScanFilters(int[] facilities) {
        final List<ScanFilter> filters = new ArrayList<>();

        // The door filter is always added, so an empty facilities array still scans for door
        // readers.
        filters.add(
                new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(DOOR_SERVICE_UUID))
                        .build()
        );

        LOG.trace("Added BLE service filter: {}", DOOR_SERVICE_UUID);

        // Adds one filter per facility id, each matching that facility's mobile reader UUID.
        for (final int facilityId : facilities) {
            UUID facilityUuid = mobileReaderServiceUuid(facilityId);
            filters.add(new ScanFilter.Builder()
                                .setServiceUuid(new ParcelUuid(facilityUuid))
                                .build());
            LOG.trace("Added BLE service filter: {}", facilityUuid);
        }

        return filters;
    }

    @Override
    public FilterAdvertisementResult filterAdvertisement(
            final Environment environment,
            final BluetoothAdvertisement scanResult,
            final int[] facilityFiltering,
            final List<String> blockedAddresses
    ) {
        // A door reader is accepted only if its parameters were parsed, its facility id is in
        // facilityFiltering and it is within discovery range.
        if (isGallagherDoorServiceUuid(scanResult.getServiceUUID())) {
            if (scanResult.getBluetoothReaderParameters() == null) {
                return FilterAdvertisementResult.REJECT;
            }
            if (!ArrayUtils.contains(
                    facilityFiltering,
                    scanResult.getBluetoothReaderParameters().getFacilityId()
            ) || !scanResult.isWithinDiscoveryRange()) {
                return FilterAdvertisementResult.REJECT;
            }
            // An accepted reader may auto-connect unless its peripheral id is in blockedAddresses.
            scanResult.setAllowAutoConnect(
                    !blockedAddresses.contains(scanResult.getPeripheral().getId())
            );
            return FilterAdvertisementResult.ACCEPT;
        } else if (isMobileReaderServiceUuid(scanResult.getServiceUUID())) {
            // Mobile readers skip the facility and range checks that door readers go through.
            scanResult.setAllowAutoConnect(
                    !blockedAddresses.contains(scanResult.getPeripheral().getId())
            );
            return FilterAdvertisementResult.ACCEPT;
        } else {
            // Any other service UUID is left undecided rather than rejected.
            return FilterAdvertisementResult.DEFER;
        }
    }

    @Override
    public BluetoothReaderParameters parseReaderParameters(
            final UUID advertisedServiceUuid,
            final SparseArray<byte[]> manufacturerDataArray,
            final int facilityId
    ) {
        // Door parameters come from the manufacturer data stored under the Gallagher id. parse
        // yields null unless that entry is exactly 6 bytes, so a missing array or entry gives
        // null.
        if (isGallagherDoorServiceUuid(advertisedServiceUuid)) {
            // Manufacturer data may be missing.
            return GallagherDoorBluetoothReaderParameters.parse(
                    manufacturerDataArray != null ? manufacturerDataArray.get(
                            GGL_MANUFACTURER_ID) : null, GGL_MANUFACTURER_ID
            );
        } else if (isMobileReaderServiceUuid(advertisedServiceUuid)) {

            // The low 24 bits of the least significant half are the six hex digits appended by
            // mobileReaderServiceUuid; for example, a UUID ending in db82ba001234 gives 0x1234
            // (4660).
            final int uuidFacilityId = (int) (advertisedServiceUuid.getLeastSignificantBits()) &
                    0x00ffffff;

            final byte[] uuidBytes = UuidUtils.asBytes(advertisedServiceUuid);

            // Bytes 8 to 15 of the UUID's byte form are kept as the lock serial number, or null if
            // fewer than 16 bytes are returned.
            final byte[] lockSerialNumber = uuidBytes.length >= 16 ? Arrays.copyOfRange(uuidBytes,
                    8, 16
            ) : null;

            // Both the caller's facilityId and the id taken from the UUID are passed on.
            return new BluetoothReaderParameters(facilityId, uuidFacilityId, lockSerialNumber);
        }
        return null;
    }

    @Override
    public UUID getDoorServiceUuidFromAdvertisedServiceUuid(UUID serviceUUID) {
        // Door and mobile readers share the same service/char UUID
        return isGallagherDoorServiceUuid(serviceUUID) || isMobileReaderServiceUuid(serviceUUID) ?
                DOOR_SERVICE_UUID : null;
    }

    @Override
    public UUID getCharacteristicUuidFromDoorServiceUuid(UUID doorServiceUUID) {
        // Only the door UUID maps to a characteristic, so an advertised mobile reader UUID must
        // first be passed through getDoorServiceUuidFromAdvertisedServiceUuid.
        return isGallagherDoorServiceUuid(doorServiceUUID) ?
                DOOR_SERVICE_SERIAL_DATA_TRANSFER_UUID : null;
    }

    @Override
    public BluetoothConnection getConnection(
            final Context context,
            final BluetoothPeripheral peripheral,
            final BluetoothAssociatedConnectionData associatedConnectionData
    ) {
        // The choice rests on the UUID the peripheral advertised, not on the mapped door service
        // UUID.
        if (isGallagherDoorServiceUuid(associatedConnectionData.getAdvertisedServiceUuid()) ||
                isMobileReaderServiceUuid(associatedConnectionData.getAdvertisedServiceUuid())) {
            return new GallagherBluetoothConnection(context, peripheral, associatedConnectionData);
        }
        return null;
    }

    @Override
    public DefaultAuthenticationProcess getAuthenticationProcess(
            final UUID doorServiceUuid,
            final Context context,
            final GenericConnection connection,
            final VendorAuthenticationProcessOptions vendorAuthenticationProcessOptions
    ) {
        // Either kind of UUID is accepted, so both the advertised UUID and the mapped door UUID
        // produce a process.
        if (isGallagherDoorServiceUuid(doorServiceUuid) ||
                isMobileReaderServiceUuid(doorServiceUuid)) {
            return new DefaultAuthenticationProcess(
                    context, connection, vendorAuthenticationProcessOptions);
        }

        return null;
    }
}
