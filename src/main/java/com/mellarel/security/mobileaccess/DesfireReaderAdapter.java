package com.mellarel.security.mobileaccess;

/**
 * A DESFire card as a reader talks to it: one framed command in, one framed response out.
 */
interface DesfireReaderAdapter {
    byte[] exchangeDesfire(byte[] data) throws DesfireTransportException.InvalidData, DesfireTransportException.MissingReceivedData;
}
