package com.mellarel.security.mobileaccess;

/**
 * The card's side of a DESFire exchange: one command in, one response out.
 */
interface DesfireReaderAdapter {
    byte[] exchangeDesfire(byte[] data)
            throws DesfireTransportException.InvalidData, DesfireTransportException.MissingReceivedData;
}
