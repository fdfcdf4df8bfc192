package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

/**
 * Reassembles fragments into messages, emitted by getData().
 */
interface DataDefragmenter {
    void enqueueFragment(byte[] fragment) throws FrameInvalidFragmentsException;

    Observable<byte[]> getData();
}
