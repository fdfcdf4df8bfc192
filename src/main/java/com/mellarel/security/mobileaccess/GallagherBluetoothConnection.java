package com.mellarel.security.mobileaccess;

import android.content.Context;

/**
 * Connection to a Gallagher door or mobile reader: FIDO U2F framing at 20 bytes a fragment.
 */
class GallagherBluetoothConnection extends DefaultBluetoothConnection {

    GallagherBluetoothConnection(Context context, BluetoothPeripheral peripheral,
                                 BluetoothAssociatedConnectionData connectionData) {
        super(context, peripheral, connectionData, new BluetoothDataHandlers(
                new FidoU2fFragmenter(20),
                FidoU2fDefragmenter.create(20)));
    }
}
