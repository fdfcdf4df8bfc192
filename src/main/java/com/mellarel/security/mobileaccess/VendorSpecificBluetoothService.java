/*
 * Contract each vendor implementation fulfils for scan filters, advertisement filtering, reader
 * parameter parsing, UUID mapping, connections and authentication. The dispatcher treats a null
 * return from the lookup methods as "not handled" and moves on to the next vendor. It treats a
 * filter result other than accept or reject as no verdict.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.util.SparseArray;

import java.util.List;
import java.util.UUID;

interface VendorSpecificBluetoothService {

    FilterAdvertisementResult filterAdvertisement(Environment environment, BluetoothAdvertisement advertisement, int [] peripheralPublicKeyHash, final List<String> associatedAdapterMacs);

    List<ScanFilter> getScanFilters(int [] publicKeyHashes);

    BluetoothReaderParameters parseReaderParameters(UUID readerUuid, SparseArray<byte[]> manufacturerData, int rssi);

    UUID getDoorServiceUuidFromAdvertisedServiceUuid(final UUID advertisedServiceUuid);

    UUID getCharacteristicUuidFromDoorServiceUuid(UUID doorServiceUuid);

    BluetoothConnection getConnection(Context context, BluetoothPeripheral peripheral, BluetoothAssociatedConnectionData associatedData);

    AuthenticationProcess getAuthenticationProcess(UUID uuid, Context context, GenericConnection connection, VendorAuthenticationProcessOptions options);
}
