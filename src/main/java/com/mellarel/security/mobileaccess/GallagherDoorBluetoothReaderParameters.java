package com.mellarel.security.mobileaccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * This class is the definition and implementation of identifying and holding the information
 * related to a Gallagher Door.
 * <p/>
 * The following information is provided from the peripheral in
 * the scan record as Manufacturer Specific Data with the following data specification:
 * <ul>
 * <li>First two octets: company identifier code from the Bluetooth SIG Assigned Numbers</li>
 * <li>Following six octets: door model, capabilities, temperature, battery and facility id.</li>
 * </ul>
 */
/* package */ class GallagherDoorBluetoothReaderParameters {

    /**
     * Prevent instantiation, the static method in this class should be used.
     */
    private GallagherDoorBluetoothReaderParameters() {
    }

    /**
     * Parses the byte array containing Gallagher specific information related to the peripheral
     * reader.
     *
     * @param serviceData Bytes received containing Gallagher specific information
     * @param manufCode   Manufacturer code received from the scan result
     * @return Configuration object generated from the data.
     */
    public static BluetoothReaderParameters parse(final byte[] serviceData, short manufCode) {
        // Anything other than exactly six bytes, including null, yields null.
        if (serviceData != null && serviceData.length == 6) {
            // Construct the full manufacturer data with the manufacturer id and the data in a single byte array.
            final byte[] manufId =
                    new byte[]{(byte) (manufCode & 0x00ff), (byte) ((manufCode >> 8) & 0x00ff)};
            // The company id is placed first, low byte first. For example, 0x03c9 becomes C9 03,
            // followed by the six service bytes.
            final byte[] manufData = new byte[manufId.length + serviceData.length];
            System.arraycopy(manufId, 0, manufData, 0, manufId.length);
            System.arraycopy(serviceData, 0, manufData, manufId.length, serviceData.length);

            // The model is the top nibble of byte 0, and bits 3 and 2 of that byte are the unlatch
            // flags.
            final int doorModel = (serviceData[0] & 0xf0 /* 11110000 */) >> 4;

            final boolean incomingUnlatchCapability = (serviceData[0] & 0x08 /* 00001000 */) >> 3 != 0;

            final boolean outgoingUnlatchCapability =  (serviceData[0] & 0x04 /* 00000100 */) >> 2 != 0;


            // Temperature is bits 1-0 of byte 0 followed by bits 7-4 of byte 1, a 6-bit value
            // offset by 26. Bytes 0x01, 0x50 give 21, so -5.0; the range is -26 to 37.
            final byte doorTempByte0 = serviceData[0];
            final byte doorTempByte1 = serviceData[1];
            // Calculate temperature.
            final double temperature =
                    (((doorTempByte0 & 0x03 /* 00000011 */) << 4) |
                            (doorTempByte1 & 0xf0 /* 11110000 */) >> 4) - 26.0;

            // Voltage is the low nibble of byte 1 followed by the top two bits of byte 2, times 2.
            // Bytes 0x05, 0x80 give 22, so 44.0; the percent is the low 6 bits of byte 2, times 2.
            final byte doorBattBatt0 = serviceData[1];
            final byte doorBattBatt1 = serviceData[2];
            // Calculate the battery voltage.
            final double batteryVoltage =
                    (((doorBattBatt0 & 0x0f /* 00001111 */) << 2) |
                            (doorBattBatt1 & 0xc0 /* 11000000 */) >> 6) * 2.0;

            // Calculate the battery percentage.
            final double batteryPercent = (doorBattBatt1 & 0x3f /* 00111111 */) * 2.0;

            // Bytes 3-5 are the facility id, little-endian, padded with a zero high byte. For
            // example, 01 02 03 gives 0x030201.
            final byte[] b = Arrays.copyOfRange(serviceData, 3, serviceData.length);

            final int facilityId = ByteBuffer.allocate(4)
                                       .put(b)
                                       .put((byte) 0x0 /* 00000000 */)
                                       .order(ByteOrder.LITTLE_ENDIAN)
                                       .getInt(0);

            return new BluetoothReaderParameters(
                            doorModel,
                            incomingUnlatchCapability,
                            outgoingUnlatchCapability,
                            temperature,
                            batteryVoltage,
                            batteryPercent,
                            facilityId,
                            manufData);
        }
        return null;
    }
}
