package com.mellarel.security.mobileaccess;

import java.util.Arrays;

/**
 * DESFire native commands wrapped in ISO 7816-4 APDUs, as the Aperio locks send them: a command
 * is CLA 0x90, INS = command byte, P1 = P2 = 0, then Lc and the data when there is data, then Le =
 * 0; a response is its data followed by SW1 0x91 and SW2 = the status byte.
 */
class IsoWrappedDesfireTransport implements DesfireTransport {
    @Override
    public byte[] parseCommand(byte[] frame) throws DesfireTransportException.InvalidData, DesfireTransportException.MissingReceivedData {
        if (frame.length < 5) {
            throw new DesfireTransportException.MissingReceivedData("APDU shorter than 5 bytes");
        }
        if (frame[0] != (byte) 0x90) {
            throw new DesfireTransportException.InvalidData(new IllegalArgumentException("Not a wrapped DESFire command"));
        }
        int dataLength = frame.length == 5 ? 0 : frame[4] & 0xFF;
        if (frame.length < 5 + dataLength) {
            throw new DesfireTransportException.MissingReceivedData("APDU shorter than its Lc");
        }
        byte[] command = new byte[1 + dataLength];
        command[0] = frame[1];
        System.arraycopy(frame, 5, command, 1, dataLength);
        return command;
    }

    @Override
    public byte[] packData(byte[] response) {
        byte[] frame = Arrays.copyOfRange(response, 1, response.length + 2);
        frame[frame.length - 2] = (byte) 0x91;
        frame[frame.length - 1] = response[0];
        return frame;
    }
}
