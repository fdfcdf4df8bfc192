package com.mellarel.security.mobileaccess;

import java.util.Arrays;

/**
 * DESFire native commands wrapped in ISO 7816-4 APDUs: a command is
 * {@code 90 <cmd> 00 00 [Lc <data>] 00}, a response is {@code <data> 91 <status>}.
 */
class DesfireIsoTransport implements DesfireTransport {
    private static final byte CLA = (byte) 0x90;
    private static final byte SW1 = (byte) 0x91;

    @Override
    public byte[] parseCommand(byte[] data)
            throws DesfireTransportException.InvalidData, DesfireTransportException.MissingReceivedData {
        if (data == null || data.length == 0) {
            throw new DesfireTransportException.MissingReceivedData();
        }
        if (data.length < 5 || data[0] != CLA || data[2] != 0 || data[3] != 0) {
            throw new DesfireTransportException.InvalidData(
                    new IllegalArgumentException("Not a wrapped DESFire command: " + Util.byteArrayToHexString(data)));
        }
        int lc = data.length == 5 ? 0 : Util.toUnsignedInt(data[4]);
        if (data.length != (lc == 0 ? 5 : 6 + lc)) {
            throw new DesfireTransportException.InvalidData(
                    new IllegalArgumentException("Length " + lc + " does not match the command"));
        }
        return ArrayUtils.concat(new byte[]{data[1]}, Arrays.copyOfRange(data, 5, 5 + lc));
    }

    @Override
    public byte[] packData(byte[] response) {
        return ArrayUtils.concat(Arrays.copyOfRange(response, 1, response.length), new byte[]{SW1, response[0]});
    }
}
