/*
 * Builds an AperioSimulatedDesfireCard with one application. The application holds a 20-byte file
 * with FULL communication mode, access rights from DesfireAccessRights.readOnly(0), and a 16-byte
 * all-zero key 0. The test then sends raw command bytes through exchangeDesfire and compares the
 * two-byte status replies.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AperioSimulatedDesfireCardTest {

    @Test
    public void payloadIsRefusedWithoutAuthentication() throws Exception {
        AperioSimulatedDesfireCard card = new AperioSimulatedDesfireCard(new IsoWrappedDesfireTransport())
                .addApplication(new DesfireAppId(Util.hexStringToByteArray("2080F4")),
                        new DesfireFile(0, new byte[20], Desfire.CommunicationMode.FULL, DesfireAccessRights.readOnly(0)),
                        new DesfireKey(0, new byte[16], 0));
        // The reply to this first exchange is not checked; it carries the application id added
        // above, in the same command shape that the last exchange uses with an id never added.
        card.exchangeDesfire(Util.hexStringToByteArray("905A0000032080F400"));
        // ReadData of file 0 without a session: authentication error (AE)
        assertArrayEquals(Util.hexStringToByteArray("91AE"),
                card.exchangeDesfire(Util.hexStringToByteArray("90BD0000070000000010000000")));
        // an unknown application is not found (A0)
        assertArrayEquals(Util.hexStringToByteArray("91A0"),
                card.exchangeDesfire(Util.hexStringToByteArray("905A000003AABBCC00")));
    }
}
