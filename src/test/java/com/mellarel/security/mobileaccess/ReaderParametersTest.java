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
        BluetoothReaderParameters p = GallagherDoorBluetoothReaderParameters.parse(data, (short) 0x03C9);

        assertEquals(1, p.getVersion());
        assertTrue(p.isTwoFactorMode());
        assertTrue(p.isNfcEnabled());
        assertEquals(-5.0, p.getTxPower(), 0);
        assertEquals(44.0, p.getAutoConnectPathLoss(), 0);
        assertEquals(60.0, p.getManualConnectPathLoss(), 0);
        assertEquals(12345, p.getFacilityId());
        assertArrayEquals(new byte[]{(byte) 0xC9, 0x03, 0x1D, 0x55, (byte) 0x9E, 0x39, 0x30, 0x00}, p.getRawData());
        assertNull(GallagherDoorBluetoothReaderParameters.parse(new byte[5], (short) 0x03C9));
    }

    @Test
    public void readerDistanceFollowsSignalWithinClampedRange() {
        // max = min(80, -10 + 100) = 80, min = max(15, 20) = 20
        assertEquals(ReaderDistance.NEAR, ReaderDistance.calculate(-10, 20, 80, 30));
        assertEquals(ReaderDistance.MEDIUM, ReaderDistance.calculate(-10, 20, 80, 50));
        assertEquals(ReaderDistance.FAR, ReaderDistance.calculate(-10, 20, 80, 70));
        assertEquals(ReaderDistance.NEAR, ReaderDistance.calculate(-10, 20, 0, 70));
        assertEquals(ReaderDistance.NEAR, ReaderDistance.calculate(-10, 20, 22, 70));
    }
}
