package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aperiolock.AperioLock;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AperioSimulatedDesfireCardTest {
    private static final byte[] KEY = Util.hexStringToByteArray("00112233445566778899AABBCCDDEEFF");
    private static final byte[] INPUT = Util.hexStringToByteArray("0102030405");
    private static final byte[] PAYLOAD = "credential payload of 37 bytes, so 3 blocks".getBytes();
    private static final AperioKey APERIO_KEY = new AperioKey("AQECAw==", 7, PAYLOAD, KEY, new byte[]{1}, INPUT);

    private static AperioSimulatedDesfireCard card() {
        return new AperioSimulatedDesfireCard(new DesfireIsoTransport())
                .addApplication(new DesfireAppId(AperioLock.DIVERSIFICATION_APP_ID),
                        new DesfireFile(0, APERIO_KEY.getDiversificationInput(), Desfire.CommunicationMode.PLAIN, DesfireAccessRights.readOnly(14)), null)
                .addApplication(new DesfireAppId(AperioLock.PAYLOAD_APP_ID),
                        new DesfireFile(0, APERIO_KEY.getCredentialPayload(), Desfire.CommunicationMode.FULL, DesfireAccessRights.readOnly(0)),
                        new DesfireKey(0, APERIO_KEY.getDiversifiedKey(), 0));
    }

    /** Runs the lock against the card until the lock ends; true when it ended well. */
    private static boolean run(AperioLock[] lock, AperioSimulatedDesfireCard card, byte[] lockKey) throws Exception {
        Deque<byte[]> toCard = new ArrayDeque<>();
        boolean[] ended = new boolean[1];
        lock[0] = new AperioLock(7, lockKey, message -> {
            if (message.length == 0) {
                ended[0] = true;
            } else if (message.length != 4) {
                toCard.add(message);
            }
        }, () -> { });
        lock[0].connected();
        while (!toCard.isEmpty()) {
            lock[0].receive(card.exchangeDesfire(toCard.poll()));
        }
        return ended[0];
    }

    @Test
    public void lockWithTheSiteKeyReadsThePayload() throws Exception {
        AperioLock[] lock = new AperioLock[1];
        AperioSimulatedDesfireCard card = card();
        assertTrue(run(lock, card, KEY));
        assertArrayEquals(INPUT, lock[0].getDiversificationInput());
        assertArrayEquals(PAYLOAD, lock[0].getCredentialPayload());
    }

    @Test
    public void lockWithAnotherKeyFailsToAuthenticate() throws Exception {
        AperioLock[] lock = new AperioLock[1];
        byte[] otherKey = KEY.clone();
        otherKey[0] ^= 1;
        assertFalse(run(lock, card(), otherKey));
        assertTrue(lock[0].isRejected());
        assertEquals(null, lock[0].getCredentialPayload());
    }

    @Test
    public void payloadIsRefusedWithoutAuthentication() throws Exception {
        AperioSimulatedDesfireCard card = card();
        card.exchangeDesfire(Util.hexStringToByteArray("905A0000032080F400"));
        // ReadData of file 0 without a session: authentication error (AE)
        assertArrayEquals(Util.hexStringToByteArray("91AE"),
                card.exchangeDesfire(Util.hexStringToByteArray("90BD0000070000000010000000")));
        // an unknown application is not found (A0)
        assertArrayEquals(Util.hexStringToByteArray("91A0"),
                card.exchangeDesfire(Util.hexStringToByteArray("905A000003AABBCC00")));
    }
}
