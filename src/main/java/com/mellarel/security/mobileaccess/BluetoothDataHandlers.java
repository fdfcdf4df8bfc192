/*
 * Keeps one connection's fragmenter and defragmenter together. The fragmenter splits outgoing
 * messages into frames, and the defragmenter reassembles incoming fragments into messages.
 */
package com.mellarel.security.mobileaccess;

/**
 * The fragmenter and defragmenter a Bluetooth connection uses.
 */
class BluetoothDataHandlers {
    private final DataFragmenter mFragmenter;
    private final DataDefragmenter mDefragmenter;

    BluetoothDataHandlers(DataFragmenter fragmenter, DataDefragmenter defragmenter) {
        mFragmenter = fragmenter;
        mDefragmenter = defragmenter;
    }

    DataFragmenter getFragmenter() {
        return mFragmenter;
    }

    DataDefragmenter getDefragmenter() {
        return mDefragmenter;
    }
}
