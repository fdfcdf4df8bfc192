package com.mellarel.security.mobileaccess;

import android.content.Context;

/**
 * A connection to a Gallagher reader: FIDO U2F-style framing in 20-byte fragments both ways.
 */
class GallagherBluetoothConnection extends DefaultBluetoothConnection {
    private static final int FRAGMENT_SIZE = 20;

    GallagherBluetoothConnection(Context context, BluetoothPeripheral peripheral,
                                 BluetoothAssociatedConnectionData connectionData) {
        super(context, peripheral, connectionData, new BluetoothDataHandlers(
                new FidoU2fFragmenter(FRAGMENT_SIZE),
                FidoU2fDefragmenter.create(FRAGMENT_SIZE)));
    }
}
