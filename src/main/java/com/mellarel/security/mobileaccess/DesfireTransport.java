package com.mellarel.security.mobileaccess;

/**
 * How DESFire commands and responses travel between the reader and the card.
 */
interface DesfireTransport {

    /**
     * The command as command code followed by its parameters.
     */
    byte[] parseCommand(byte[] data)
            throws DesfireTransportException.InvalidData, DesfireTransportException.MissingReceivedData;

    /**
     * The wire form of a response given as status byte followed by its data.
     */
    byte[] packData(byte[] response);
}
