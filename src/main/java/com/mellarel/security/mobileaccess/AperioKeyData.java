/*
 * Holds the four secret byte arrays of an Aperio key. AperioKey derives its keys from them, and
 * AperioKeyStorageHelper writes and reads them in field order.
 */
package com.mellarel.security.mobileaccess;

/**
 * The secret parts of an Aperio key as the cloud sends them.
 */
class AperioKeyData {
    final byte[] readerKeyDiversifier;
    final byte[] authenticationKey;
    final byte[] authenticationKeyVersion;
    final byte[] authenticationKeyDiversifier;

    AperioKeyData(byte[] readerKeyDiversifier, byte[] authenticationKey, byte[] authenticationKeyVersion,
                  byte[] authenticationKeyDiversifier) {
        // Stores the arrays as given, without copying, so a caller that later changes an array
        // also changes this key's data.
        this.readerKeyDiversifier = readerKeyDiversifier;
        this.authenticationKey = authenticationKey;
        this.authenticationKeyVersion = authenticationKeyVersion;
        this.authenticationKeyDiversifier = authenticationKeyDiversifier;
    }
}
