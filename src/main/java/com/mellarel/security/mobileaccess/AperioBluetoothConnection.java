/*
 * Configures the base connection with the Aperio fragmenter and defragmenter and passes each
 * successful characteristic read to the defragmenter as one incoming fragment.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AperioBluetoothConnection extends DefaultBluetoothConnection {

    private static final Logger LOG = LoggerFactory.getLogger(AperioBluetoothConnection.class);

    AperioBluetoothConnection(
            Context context,
            BluetoothPeripheral peripheral,
            BluetoothAssociatedConnectionData connectionData) {

        // The fragmenter and defragmenter both use 20 as the fragment size, so outgoing fragments
        // and the largest accepted incoming fragment have the same limit.
        super(
                context,
                peripheral,
                connectionData,
                new BluetoothDataHandlers(
                        new AperioBleFragmenter(20),
                        AperioBleDefragmenter.create(20)));
    }

    @Override
    @Deprecated
    @SuppressWarnings({"deprecation", "WeakerAccess"})
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // Failed reads and reads with no value are logged and dropped, so the defragmenter never
        // sees them.
        if (status != BluetoothGatt.GATT_SUCCESS || characteristic.getValue() == null) {
            LOG.warn("Characteristic read failed with status {}", status);
            return;
        }

        // The value is copied before posting, so the deferred task works on its own array.
        final byte[] values = characteristic.getValue().clone();

        mMainThreadHandler.post(
                () -> {

                    LOG.debug("Characteristic read with data: {}", Util.byteArrayToHexString(values));

                    try {
                        mDefragmenter.enqueueFragment(values);
                    } catch (FrameInvalidFragmentsException e) {
                        LOG.error("Failed to queue fragment from reader", e);
                        // A fragment error closes the whole connection instead of dropping only
                        // that fragment.
                        AperioBluetoothConnection.this.close();
                    }
                });


    }
}
