/*
 * Dispatches Bluetooth reader work to vendor-specific services in priority order and falls back to
 * default behaviour when none handles a request. The service list is rebuilt on every call. The
 * conditional vendor service comes first and is included only when no state is given or the state
 * reports it available, and the other vendor service is always last. Lookups return the first
 * non-null answer, while advertisement filtering stops at the first accept or reject verdict.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class VendorBluetoothService {

    private VendorBluetoothService() {}

    /**
     * Concatenates each listed service's scan filters for the given hashes, in list order. The
     * state decides whether the conditional service contributes.
     */
    public static List<ScanFilter> getScanFilters(VendorBluetoothState state, int[] bytes) {

        List<VendorSpecificBluetoothService> services = createAllServices(state);
        List<ScanFilter> scanFilters = new ArrayList<>();

        for (VendorSpecificBluetoothService service : services) {
            scanFilters.addAll(service.getScanFilters(bytes));
        }

        return scanFilters;
    }

    public static boolean filterAdvertisement(Environment environment, BluetoothAdvertisement advertisement, VendorBluetoothState state, int [] peripheralPublicKeyHash, final List<String> associatedAdapterMacs) {

        final List<VendorSpecificBluetoothService> services = createAllServices(state);

        for (VendorSpecificBluetoothService service : services) {

            FilterAdvertisementResult result = service.filterAdvertisement(environment, advertisement, peripheralPublicKeyHash, associatedAdapterMacs);

            // Any other result lets the next service decide. If no service gives a verdict, the
            // advertisement is rejected.
            switch (result) {
                case ACCEPT:

                    return true;
                case REJECT:

                    return false;
            }
        }

        return false;
    }

    /**
     * Queries every service regardless of state. If none recognises the data, the result carries
     * only the RSSI, with 0 and null for the other values.
     */
    public static BluetoothReaderParameters parseReaderParameters(UUID boxUuid, SparseArray<byte[]> data, int rssi) {

        final List<VendorSpecificBluetoothService> allServices = createAllServices();

        for (VendorSpecificBluetoothService service: allServices) {

            final BluetoothReaderParameters readerParameters = service.parseReaderParameters(boxUuid, data, rssi);

            if (readerParameters != null) {

                return readerParameters;
            }
        }

        return new BluetoothReaderParameters(rssi, 0, null);
    }

    /**
     * A UUID that no service maps falls back to the door service UUID of the always-present vendor
     * service.
     */
    public static UUID getDoorServiceUuidFromAdvertisedServiceUuid(UUID advertisedServiceUuid) {

        final List<VendorSpecificBluetoothService> allServices = createAllServices();

        for (VendorSpecificBluetoothService service: allServices) {

            final UUID doorServiceUuid = service.getDoorServiceUuidFromAdvertisedServiceUuid(advertisedServiceUuid);

            if (doorServiceUuid != null) {

                return doorServiceUuid;
            }
        }

        return GallagherVendorBluetoothService.DOOR_SERVICE_UUID;
    }

    /**
     * A door UUID that no service maps falls back to the always-present service's serial data
     * transfer characteristic.
     */
    public static UUID getCharacteristicUuidFromDoorServiceUuid(UUID doorServiceUuid) {

        final List<VendorSpecificBluetoothService> allServices = createAllServices();

        for (VendorSpecificBluetoothService service: allServices) {

            final UUID characteristicUuid = service.getCharacteristicUuidFromDoorServiceUuid(doorServiceUuid);

            if (characteristicUuid != null) {

                return characteristicUuid;
            }
        }

        return GallagherVendorBluetoothService.DOOR_SERVICE_SERIAL_DATA_TRANSFER_UUID;
    }

    /**
     * When no vendor service supplies a connection, a default connection is built with FIDO U2F
     * fragmenting and defragmenting at size 20.
     */
    public static BluetoothConnection getConnection(Context context, BluetoothPeripheral peripheral, BluetoothAssociatedConnectionData connectionToPeripheral) {

        final List<VendorSpecificBluetoothService> allServices = createAllServices();

        for (VendorSpecificBluetoothService service: allServices) {

            final BluetoothConnection gallagherConnection = service.getConnection(context, peripheral, connectionToPeripheral);

            if (gallagherConnection != null) {

                return gallagherConnection;
            }
        }

        return new DefaultBluetoothConnection(context, peripheral, connectionToPeripheral, new BluetoothDataHandlers(
            new FidoU2fFragmenter(20),
            FidoU2fDefragmenter.create(20)));
    }

    /**
     * Falls back to the default authentication process when no vendor service returns one.
     */
    public static AuthenticationProcess getAuthenticationProcess(UUID customVendorId, Context context, GenericConnection connection, VendorAuthenticationProcessOptions options) {

        final List<VendorSpecificBluetoothService> allServices = createAllServices();

        for (VendorSpecificBluetoothService service: allServices) {

            final AuthenticationProcess gallagherProcess = service.getAuthenticationProcess(customVendorId, context, connection, options);

            if (gallagherProcess != null) {

                return gallagherProcess;
            }
        }

        return new DefaultAuthenticationProcess(context, connection, options);
    }

    /**
     * With no state, the conditional service is always included.
     */
    public static List<VendorSpecificBluetoothService> createAllServices() {
        return createAllServices(null);
    }

    /**
     * Order matters: the conditional service is asked before the always-present one, so it wins
     * any lookup both could answer.
     */
    public static List<VendorSpecificBluetoothService> createAllServices(
        @Nullable VendorBluetoothState state) {

        final List<VendorSpecificBluetoothService> services = new ArrayList<>();

        if (state == null || state.isAperioAvailable()) {

            services.add(new AperioVendorBluetoothService());
        }

        services.add(new GallagherVendorBluetoothService());

        return services;
    }
}
