// Stand-in for an Aperio lock (a device): reads the credential from the phone's simulated DESFire card (stubs/, see README).
package aperiolock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for an Aperio lock (a device). It plays the reader's side of a DESFire EV1 exchange
 * with the phone's simulated card, one message at a time: it announces its facility id (4 bytes,
 * little-endian), selects the diversification application and reads its file in plain mode,
 * selects the payload application, authenticates with its AES key and reads the credential payload
 * in fully enciphered mode. The lock holds the site's Aperio key; the card's key is that key
 * diversified as in NXP AN10922 (AES-128: CMAC of 01 | diversification input | application id),
 * the input being what the card showed in plain. Commands go out wrapped in ISO 7816-4 APDUs
 * ({@code 90 cmd 00 00 [Lc data] 00}), answers come back as {@code data 91 status}. When the
 * payload is read the lock ends the transaction with an empty message; when the card's answer
 * does not prove the key, or a status is not OK, it ends by rejecting.
 */
public class AperioLock {
    public static final byte[] DIVERSIFICATION_APP_ID = {0x2F, (byte) 0x80, (byte) 0xF4};
    public static final byte[] PAYLOAD_APP_ID = {0x20, (byte) 0x80, (byte) 0xF4};

    private final int mFacilityId;
    private final byte[] mAperioKey;
    private byte[] mKey;
    private final Consumer<byte[]> mToPhone;
    private final Runnable mReject;
    private int mStep;
    private byte[] mRndA;
    private byte[] mRndB;
    private byte[] mLastCipherBlock;
    private byte[] mSessionKey;
    private byte[] mIv;
    private byte[] mDiversificationInput;
    private byte[] mCredentialPayload;
    private boolean mRejected;

    /**
     * @param toPhone receives each message the lock sends; an empty one ends the transaction well
     * @param reject  called when the lock ends the transaction by rejecting the phone
     */
    public AperioLock(int facilityId, byte[] aperioKey, Consumer<byte[]> toPhone, Runnable reject) {
        mFacilityId = facilityId;
        mAperioKey = aperioKey;
        mToPhone = toPhone;
        mReject = reject;
    }

    /** The phone connected: the lock names its facility, then selects the first application. */
    public void connected() {
        mStep = 0;
        mToPhone.accept(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mFacilityId).array());
        mToPhone.accept(command(0x5A, DIVERSIFICATION_APP_ID));
    }

    /** One answer from the phone's card. */
    public void receive(byte[] answer) {
        try {
            if (answer.length < 2 || answer[answer.length - 2] != (byte) 0x91) {
                throw new GeneralSecurityException("Not a DESFire answer");
            }
            byte status = answer[answer.length - 1];
            byte[] data = Arrays.copyOf(answer, answer.length - 2);
            boolean expectMore = mStep == 3;
            if (status != (expectMore ? (byte) 0xAF : 0x00)) {
                throw new GeneralSecurityException("Card status " + (status & 0xFF));
            }
            switch (mStep++) {
                case 0:
                    mToPhone.accept(command(0xBD, readFileParameters()));
                    break;
                case 1:
                    mDiversificationInput = data;
                    byte[] input = new byte[1 + data.length + PAYLOAD_APP_ID.length];
                    input[0] = 0x01;
                    System.arraycopy(data, 0, input, 1, data.length);
                    System.arraycopy(PAYLOAD_APP_ID, 0, input, 1 + data.length, PAYLOAD_APP_ID.length);
                    mKey = cmac(mAperioKey, new byte[16], input);
                    mToPhone.accept(command(0x5A, PAYLOAD_APP_ID));
                    break;
                case 2:
                    mToPhone.accept(command(0xAA, new byte[]{0}));
                    break;
                case 3:
                    mRndB = aes(Cipher.DECRYPT_MODE, mKey, new byte[16], data);
                    mRndA = new byte[16];
                    new SecureRandom().nextBytes(mRndA);
                    byte[] rndBRotated = rotateLeft(mRndB);
                    byte[] plain = new byte[32];
                    System.arraycopy(mRndA, 0, plain, 0, 16);
                    System.arraycopy(rndBRotated, 0, plain, 16, 16);
                    byte[] encrypted = aes(Cipher.ENCRYPT_MODE, mKey, data, plain);
                    mLastCipherBlock = Arrays.copyOfRange(encrypted, 16, 32);
                    mToPhone.accept(command(0xAF, encrypted));
                    break;
                case 4:
                    if (!Arrays.equals(aes(Cipher.DECRYPT_MODE, mKey, mLastCipherBlock, data), rotateLeft(mRndA))) {
                        throw new GeneralSecurityException("Card does not hold the key");
                    }
                    mSessionKey = new byte[16];
                    System.arraycopy(mRndA, 0, mSessionKey, 0, 4);
                    System.arraycopy(mRndB, 0, mSessionKey, 4, 4);
                    System.arraycopy(mRndA, 12, mSessionKey, 8, 4);
                    System.arraycopy(mRndB, 12, mSessionKey, 12, 4);
                    byte[] read = readFileParameters();
                    byte[] header = new byte[1 + read.length];
                    header[0] = (byte) 0xBD;
                    System.arraycopy(read, 0, header, 1, read.length);
                    mIv = cmac(mSessionKey, new byte[16], header);
                    mToPhone.accept(command(0xBD, read));
                    break;
                case 5:
                    mCredentialPayload = decipherPayload(aes(Cipher.DECRYPT_MODE, mSessionKey, mIv, data));
                    mToPhone.accept(new byte[0]);
                    break;
                default:
                    throw new GeneralSecurityException("Unexpected answer");
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            mRejected = true;
            mReject.run();
        }
    }

    public byte[] getDiversificationInput() {
        return mDiversificationInput;
    }

    public byte[] getCredentialPayload() {
        return mCredentialPayload;
    }

    public boolean isRejected() {
        return mRejected;
    }

    /** File 0 from offset 0, up to 0xFFFF bytes (the card sends what the file holds). */
    private static byte[] readFileParameters() {
        return new byte[]{0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, 0};
    }

    private static byte[] command(int code, byte[] data) {
        byte[] apdu = new byte[6 + data.length];
        apdu[0] = (byte) 0x90;
        apdu[1] = (byte) code;
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
        return apdu;
    }

    /** Plain data, CRC32 (of data and status 00, little-endian), zero padding: finds the data. */
    private static byte[] decipherPayload(byte[] plain) throws GeneralSecurityException {
        for (int length = plain.length - 4; length >= 0; length--) {
            byte[] withStatus = Arrays.copyOf(plain, length + 1);
            withStatus[length] = 0;
            CRC32 crc = new CRC32();
            crc.update(withStatus);
            int expected = (int) ~crc.getValue();
            if (ByteBuffer.wrap(plain, length, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == expected) {
                return Arrays.copyOf(plain, length);
            }
        }
        throw new GeneralSecurityException("Payload CRC does not match");
    }

    private static byte[] rotateLeft(byte[] data) {
        byte[] rotated = new byte[data.length];
        System.arraycopy(data, 1, rotated, 0, data.length - 1);
        rotated[data.length - 1] = data[0];
        return rotated;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** AES-CMAC chained from an IV, as a DESFire EV1 session keeps it. */
    private static byte[] cmac(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        byte[] k1 = shiftLeft(aes(Cipher.ENCRYPT_MODE, key, new byte[16], new byte[16]));
        byte[] k2 = shiftLeft(k1);
        int length = Math.max(16, (data.length + 15) / 16 * 16);
        byte[] padded = Arrays.copyOf(data, length);
        boolean whole = data.length > 0 && data.length % 16 == 0;
        if (!whole) {
            padded[data.length] = (byte) 0x80;
        }
        for (int i = 0; i < 16; i++) {
            padded[length - 16 + i] ^= (whole ? k1 : k2)[i];
        }
        byte[] mac = aes(Cipher.ENCRYPT_MODE, key, iv, padded);
        return Arrays.copyOfRange(mac, length - 16, length);
    }

    private static byte[] shiftLeft(byte[] block) {
        byte[] shifted = new byte[16];
        for (int i = 0; i < 16; i++) {
            shifted[i] = (byte) ((block[i] << 1) | (i < 15 ? (block[i + 1] & 0xFF) >>> 7 : 0));
        }
        if (block[0] < 0) {
            shifted[15] ^= (byte) 0x87;
        }
        return shifted;
    }
}
