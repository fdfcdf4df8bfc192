package com.mellarel.security.mobileaccess;

/**
 * How DESFire commands and responses are framed between reader and card.
 */
interface DesfireTransport {
    /** @return The native command: command byte, then its data. */
    byte[] parseCommand(byte[] frame) throws DesfireTransportException.InvalidData, DesfireTransportException.MissingReceivedData;

    /** @param response The native response: status byte, then its data. */
    byte[] packData(byte[] response);
}
