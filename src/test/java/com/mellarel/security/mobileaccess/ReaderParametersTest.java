/*
 * Checks the decoding of reader advertisements. Raw manufacturer data is parsed into reader
 * parameters, and a ReaderDistance is chosen from a signal value against clamped bounds. A whole
 * advertising packet is read into a name, parameters and a path loss, and that loss is compared
 * with the reader's connect thresholds.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReaderParametersTest {

    @Test
    public void gallagherDoorManufacturerDataGivesReaderParameters() {
        // model 1, both flag bits, then the 6-bit fields (-5, 44, 60) and facility 12345 (LE)
        byte[] data = {0x1D, 0x55, (byte) 0x9E, 0x39, 0x30, 0x00};
        // The company id is passed apart from the data; getRawData shows it put back in front in
        // little-endian order, 0x03C9 becoming C9 03.
        BluetoothReaderParameters p = GallagherDoorBluetoothReaderParameters.parse(data, (short) 0x03C9);

        assertEquals(1, p.getVersion());
        assertTrue(p.isTwoFactorMode());
        assertTrue(p.isNfcEnabled());
        assertEquals(-5.0, p.getTxPower(), 0);
        assertEquals(44.0, p.getAutoConnectPathLoss(), 0);
        assertEquals(60.0, p.getManualConnectPathLoss(), 0);
        assertEquals(12345, p.getFacilityId());
        assertArrayEquals(new byte[]{(byte) 0xC9, 0x03, 0x1D, 0x55, (byte) 0x9E, 0x39, 0x30, 0x00}, p.getRawData());
        // A five-byte buffer gives null rather than parameters.
        assertNull(GallagherDoorBluetoothReaderParameters.parse(new byte[5], (short) 0x03C9));
    }

    @Test
    public void readerDistanceFollowsSignalWithinClampedRange() {
        // max = min(80, -10 + 100) = 80, min = max(15, 20) = 20
        assertEquals(ReaderDistance.NEAR, ReaderDistance.calculate(-10, 20, 80, 30));
        assertEquals(ReaderDistance.MEDIUM, ReaderDistance.calculate(-10, 20, 80, 50));
        assertEquals(ReaderDistance.FAR, ReaderDistance.calculate(-10, 20, 80, 70));
        // With the third argument at 0 or 22, a signal of 70 that gave FAR above is reported NEAR.
        assertEquals(ReaderDistance.NEAR, ReaderDistance.calculate(-10, 20, 0, 70));
        assertEquals(ReaderDistance.NEAR, ReaderDistance.calculate(-10, 20, 22, 70));
    }

    @Test
    public void advertisementGivesReaderParametersAndPathLoss() {
        // flags, Tx power -4 dBm, Gallagher manufacturer data (company 0x03C9 then 6 bytes), complete name
        byte[] packet = {2, 0x01, 0x06, 2, 0x0A, (byte) 0xFC,
                9, (byte) 0xFF, (byte) 0xC9, 0x03, 0x1D, 0x55, (byte) 0x9E, 0x39, 0x30, 0x00,
                5, 0x09, 'D', 'o', 'o', 'r'};
        // The second argument is the received signal; the path loss asserted below is the packet's
        // Tx power minus it.
        BluetoothAdvertisement advertisement = new BluetoothAdvertisement(null, -50, packet, 0);
        assertEquals("Door", advertisement.getDeviceName());
        assertEquals(12345, advertisement.getBluetoothReaderParameters().getFacilityId());
        assertEquals(46.0, advertisement.getPathLoss(), 0); // -4 - (-50)
        // Thresholds 44 (auto) and 60 (manual): 46 is within manual range only.
        assertTrue(advertisement.isWithinDiscoveryRange());
        advertisement.setSensitivity(BluetoothConnectionSensitivity.VERY_LOW.getValue());
        // VERY_LOW sensitivity raises the reported loss for the same packet from 46 to 51.
        assertEquals(51.0, advertisement.getPathLoss(), 0);
        // At a signal of -70 the loss is -4 - (-70) = 66, past the manual threshold of 60, so the
        // same packet falls out of discovery range.
        assertTrue(new BluetoothAdvertisement(null, -70, packet, 0).getPathLoss() > 60);
        assertTrue(!new BluetoothAdvertisement(null, -70, packet, 0).isWithinDiscoveryRange());
    }
}
