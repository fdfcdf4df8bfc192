/*
 * Callback that receives a reader's current attributes together with the kind of update.
 */
package com.mellarel.security.mobileaccess;

public interface ReaderUpdateListener {
    void onReaderUpdated(ReaderAttributes reader, ReaderUpdateType updateType);
}
