package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import javax.crypto.Cipher;
import org.junit.Test;

/** A lock's side of the DESFire exchange (select, read, AES authenticate, encrypted read) against the phone's card. */
public class AperioSimulatedDesfireCardTest {
    static final byte[] RANDOM_A = "lock-random-16by".getBytes();

    static final AperioKey KEY = new AperioKey("AQI=", 5, new byte[]{0x11, 0x22, 0x33},
            "0123456789abcdef".getBytes(), new byte[]{1}, new byte[]{(byte) 0xD1, (byte) 0xD2, (byte) 0xD3, (byte) 0xD4});

    private static byte[] apdu(int command, byte... data) {
        byte[] frame = new byte[6 + data.length];
        frame[0] = (byte) 0x90;
        frame[1] = (byte) command;
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        return frame;
    }

    /** The card's answer: its data, after checking SW1 0x91 and the status byte. */
    private static byte[] answer(byte[] response, int status) {
        assertEquals((byte) 0x91, response[response.length - 2]);
        assertEquals((byte) status, response[response.length - 1]);
        return Arrays.copyOf(response, response.length - 2);
    }

    private static AperioSimulatedDesfireCard card() throws Exception {
        return new AperioSimulatedDesfireCard(new IsoWrappedDesfireTransport())
                .addApplication(new DesfireAppId(new byte[]{0x2F, (byte) 0x80, (byte) 0xF4}),
                        new DesfireFile(0, KEY.getDiversificationInput(), Desfire.CommunicationMode.PLAIN, DesfireAccessRights.readOnly(14)), null)
                .addApplication(new DesfireAppId(new byte[]{0x20, (byte) 0x80, (byte) 0xF4}),
                        new DesfireFile(0, KEY.getCredentialPayload(), Desfire.CommunicationMode.FULL, DesfireAccessRights.readOnly(0)),
                        new DesfireKey(0, KEY.getDiversifiedKey(), 0));
    }

    /** Authenticates with key 0 using the given AES key; returns the session key, or null when the card's proof fails. */
    private static byte[] authenticate(AperioSimulatedDesfireCard card, byte[] key) throws Exception {
        byte[] encryptedB = answer(card.exchangeDesfire(apdu(0xAA, (byte) 0)), 0xAF);
        byte[] rotatedB = DesfireCryptoUtil.aes(Cipher.DECRYPT_MODE, key, DesfireCryptoUtil.ZERO_IV, encryptedB);
        byte[] first = DesfireCryptoUtil.aes(Cipher.ENCRYPT_MODE, key, encryptedB, RANDOM_A);
        byte[] second = DesfireCryptoUtil.aes(Cipher.ENCRYPT_MODE, key, first, Desfire.rotateLeft(rotatedB));
        byte[] proof = answer(card.exchangeDesfire(apdu(0xAF, ArrayUtils.concat(first, second))), 0x00);
        if (!Arrays.equals(Desfire.rotateLeft(RANDOM_A), DesfireCryptoUtil.aes(Cipher.DECRYPT_MODE, key, second, proof))) {
            return null;
        }
        return ArrayUtils.concat(Arrays.copyOfRange(RANDOM_A, 0, 4), Arrays.copyOfRange(rotatedB, 0, 4),
                Arrays.copyOfRange(RANDOM_A, 12, 16), Arrays.copyOfRange(rotatedB, 12, 16));
    }

    @Test
    public void lockWithTheDiversifiedKeyReadsThePayloadAndAWrongKeyFails() throws Exception {
        AperioSimulatedDesfireCard card = card();
        answer(card.exchangeDesfire(apdu(0x5A, (byte) 0x2F, (byte) 0x80, (byte) 0xF4)), 0x00);
        // ReadData: file 0, offset 0, length (3-byte little-endian values each).
        byte[] readInput = {0, 0, 0, 0, 3, 0, 0};
        assertArrayEquals(KEY.getDiversificationInput(), answer(card.exchangeDesfire(apdu(0xBD, readInput)), 0x00));
        byte[] read = {0, 0, 0, 0, (byte) KEY.getCredentialPayload().length, 0, 0};

        answer(card.exchangeDesfire(apdu(0x5A, (byte) 0x20, (byte) 0x80, (byte) 0xF4)), 0x00);
        // Without authentication the payload is refused.
        answer(card.exchangeDesfire(apdu(0xBD, read)), 0xAE);
        byte[] sessionKey = authenticate(card, KEY.getDiversifiedKey());
        byte[] command = ArrayUtils.concat(new byte[]{(byte) 0xBD}, read);
        byte[] encrypted = answer(card.exchangeDesfire(apdu(0xBD, read)), 0x00);
        byte[] iv = DesfireCryptoUtil.cmac(sessionKey, DesfireCryptoUtil.ZERO_IV, command);
        byte[] plain = DesfireCryptoUtil.aes(Cipher.DECRYPT_MODE, sessionKey, iv, encrypted);
        byte[] payload = KEY.getCredentialPayload();
        assertArrayEquals(payload, Arrays.copyOf(plain, payload.length));
        long crc = Desfire.crc32(ArrayUtils.concat(payload, new byte[]{0}));
        assertEquals(crc, (plain[payload.length] & 0xFFL) | (plain[payload.length + 1] & 0xFFL) << 8
                | (plain[payload.length + 2] & 0xFFL) << 16 | (plain[payload.length + 3] & 0xFFL) << 24);

        AperioSimulatedDesfireCard other = card();
        answer(other.exchangeDesfire(apdu(0x5A, (byte) 0x20, (byte) 0x80, (byte) 0xF4)), 0x00);
        assertFalse(authenticate(other, new byte[16]) != null);
    }
}
