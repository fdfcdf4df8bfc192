/*
 * Simulates a contactless card that answers commands from a reader. The transport unwraps each
 * request, and its first byte selects the select, authenticate, additional-frame or read handler.
 * The transport then wraps the handler's reply, which starts with a status byte. Three pieces of
 * state are shared across calls: the selected application, the session in mAuthState and a pending
 * second authentication step in mAdditionalFrameHandler. A read that needs a session works only
 * after select, then authenticate, then the additional frame that completes the challenge; a new
 * select or any failure clears the session. Applications are registered beforehand through the
 * addApplication builders.
 */
package com.mellarel.security.mobileaccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that simulates the Desfire card on the Aperio reader. It is a state machine that answers the
 * select application, authenticate AES, additional frame and read data commands.
 */
class AperioSimulatedDesfireCard implements DesfireReaderAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(AperioSimulatedDesfireCard.class);
    /**
     * Applications that a select can find besides the card-level one; they are searched in
     * insertion order, so the first with a matching id wins.
     */
    private final List<DesfireApplication> mApplications = new ArrayList<>();
    /**
     * Holds the first byte of each handled command since the last select. selectApplication clears
     * it and exchangeDesfire then adds 0x5A, so right after a select it holds just that byte.
     */
    private final List<Byte> mCommandTrace = new ArrayList<>();
    private final DesfireTransport mTransport;
    private final RandomByteGenerator mRandomByteGenerator;
    /**
     * Built once per card; its key list is read by position, with index 0 as the card master key
     * and index 1 as the default application key.
     */
    private final DesfireApplication mCardLevelApplication;
    /**
     * Stays on the last application that was selected successfully; a failed select does not clear
     * it.
     */
    private DesfireApplication mSelectedApplication = null;
    /**
     * Session from the last completed authentication, or null; readData treats null as no session
     * and then answers in plain.
     */
    private DesfireAuthState mAuthState = null;
    /**
     * Second step of a pending authentication, set by authenticateAes and consumed once by
     * additionalFrame; null means no step is pending.
     */
    private DesfireFunction<byte[], byte[]> mAdditionalFrameHandler = null;

    public AperioSimulatedDesfireCard(DesfireTransport transport) {
        mTransport = transport;

        // Random byte generator for challenge-response.
        mRandomByteGenerator = new RandomByteGenerator() {
            @Override
            public byte[] generate(final int amount) {
                byte[] data = new byte[amount];
                SecureRandom random = new SecureRandom();
                random.nextBytes(data);
                return data;
            }
        };
        mCardLevelApplication = DesfireApplication.createCardLevelApplication();
    }

    /**
     * Starts with an application already selected and a session in place, so reads can run without
     * the select and authenticate exchange.
     */
    public AperioSimulatedDesfireCard(
            final DesfireTransport transport, final DesfireApplication selectedApplication, final DesfireAuthState authState) {
        this(transport);
        mSelectedApplication = selectedApplication;
        mAuthState = authState;
    }

    private DesfireKey getCardMasterKey() {
        return mCardLevelApplication.getKeys().get(0);
    }

    /**
     * Its data also becomes the single key of an application added with null keys.
     */
    public DesfireKey getDefaultApplicationDesfireKey() {
        return mCardLevelApplication.getKeys().get(1);
    }

    @Override
    public byte[] exchangeDesfire(final byte[] data)
            throws DesfireTransportException.InvalidData, DesfireTransportException.MissingReceivedData {

        // parsed[0] is the command code; each handler reads its arguments from index 1 on.
        byte[] parsed = mTransport.parseCommand(data);
        byte[] responseData;
        switch (parsed[0]) {
        case (byte) 0xAA:
            responseData = authenticateAes(parsed);
            break;
        case (byte) 0x5A:
            responseData = selectApplication(parsed);
            break;
        case (byte) 0xBD:
            responseData = readData(parsed);
            break;
        case (byte) 0xAF:
            responseData = additionalFrame(parsed);
            break;
        default:
            // An unknown code throws before the trace is updated and leaves all card state
            // unchanged.
            throw new DesfireTransportException.InvalidData(new UnsupportedOperationException(String.format("Command %s not supported", parsed[0])));
        }

        // Recorded only after a handler has run, including handlers that returned an error status.
        mCommandTrace.add(parsed[0]);
        return mTransport.packData(responseData);
    }

    private byte[] selectApplication(final byte[] data) {
        // Trace and session are cleared before the lookup, so even a select of an unknown id ends
        // any open session and pending authentication.
        mCommandTrace.clear();
        resetCardState();

        // Bytes 1 to 3 of the command form the three-byte application id.
        DesfireAppId desfireApplicationId = new DesfireAppId(Arrays.copyOfRange(data, 1, 4));
        DesfireApplication application = null;

        // The card-level id is checked first, so an added application with that same id is never
        // selected.
        if (desfireApplicationId.equals(mCardLevelApplication.getAppId())) {
            application = mCardLevelApplication;
        } else {
            for (DesfireApplication app : mApplications) {
                if (app.getAppId().equals(desfireApplicationId)) {
                    application = app;
                    break;
                }
            }
        }

        if (application != null) {
            mSelectedApplication = application;
            return Responses.OPERATION_OK;
        } else {
            return Responses.APPLICATION_NOT_FOUND;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private byte[] readData(final byte[] data) {
        byte fileNumber = data[1];

        // Offset and length are 3-byte little-endian values; bytes 0x10 0x01 0x00 give 0x0110,
        // that is 272.
        int offset = Util.toUnsignedInt(data[2]) |
                (Util.toUnsignedInt(data[3]) << 8) |
                (Util.toUnsignedInt(data[4]) << 16);

        int length = Util.toUnsignedInt(data[5]) |
                (Util.toUnsignedInt(data[6]) << 8) |
                (Util.toUnsignedInt(data[7]) << 16);

        // Reads are refused with no application selected or at card level, and the refusal also
        // ends the session.
        if(mSelectedApplication == null || mSelectedApplication.getAppId() == DesfireAppId.CARD_LEVEL_APP_ID) {
            resetCardState();
            return Responses.PERMISSION_DENIED;
        }

        DesfireFile file = null;
        for (DesfireFile currentFile : mSelectedApplication.getFiles()) {
            if (currentFile.getNumber() == fileNumber) {
                file = currentFile;
                break;
            }
        }
        if (file == null) {
            resetCardState();
            return Responses.FILE_NOT_FOUND;
        }

        // An offset equal to the file length passes and yields empty data; only a start beyond the
        // end fails.
        if (offset > file.getData().length) {
            resetCardState();
            return Responses.LENGTH_ERROR;
        }

        // The end is clipped to the file size: a 32-byte file read at offset 30 for 8 bytes
        // returns bytes 30 and 31, and a length of 0 returns no bytes.
        byte[] dataToReturn = Arrays.copyOfRange(file.getData(), offset, Math.min(length + offset, file.getData().length));

        // permission errors only happen after the offset checks
        if (!file.getAccessRights().canRead(mAuthState) && !file.getAccessRights().canReadWrite(mAuthState)) {
            resetCardState();
            // Both rights at 0x0F give PERMISSION_DENIED; any other pair that fails the check for
            // this session gives AUTHENTICATION_ERROR.
            if (file.getAccessRights().getRead() == 0x0F && file.getAccessRights().getReadWrite() == 0x0F) {
                return Responses.PERMISSION_DENIED;
            } else {
                return Responses.AUTHENTICATION_ERROR;
            }
        }

        // Without a session, or in plain mode, the data goes back plain, with no MAC and no
        // encryption.
        if (mAuthState == null || readDataEV1ResolveCommunicationMode(file) == Desfire.CommunicationMode.PLAIN) {
            return ArrayUtils.concat(Responses.OPERATION_OK, dataToReturn);
        }
        // With a session and a non-plain mode, FULL is encrypted and every other mode is served
        // with a MAC.
        if (readDataEV1ResolveCommunicationMode(file) == Desfire.CommunicationMode.FULL) {
            return readDataEV1Secure(data, dataToReturn);
        } else {
            return readDataEV1Mac(data, dataToReturn);
        }
    }

    /**
     * Resolves the communication mode of a read: free access (0x0E) on read or read/write forces plain mode,
     * otherwise the file's own mode is used.
     */
    private Desfire.CommunicationMode readDataEV1ResolveCommunicationMode(final DesfireFile file) {
        Desfire.CommunicationMode defaultMode = file.getMode();
        if ((file.getAccessRights().getRead() == 0x0E || file.getAccessRights().getReadWrite() == 0x0E)) {
            return Desfire.CommunicationMode.PLAIN;
        }
        return defaultMode;
    }

    private byte[] readDataEV1Mac(final byte[] data, final byte[] dataToReturn) {
        try {
            // The result for the command is discarded; only the MAC over the response data and
            // status byte is sent, cut to its first 8 bytes.
            mAuthState.cmac(data);
            byte[] cmac = mAuthState.cmac(ArrayUtils.concat(dataToReturn, Responses.OPERATION_OK));
            return ArrayUtils.concat(Responses.OPERATION_OK, dataToReturn, Arrays.copyOfRange(cmac, 0, 8));
        } catch (Exception e) {
            // On failure the session and the pending step are dropped, but the selected
            // application stays.
            LOG.error("Failed to cmac", e);
            resetCardState();
            return Responses.AUTHENTICATION_ERROR;
        }
    }

    private byte[] readDataEV1Secure(final byte[] data, final byte[] dataToReturn) {
        // cmac the whole command header before anything
        try {
            mAuthState.cmac(data);
        } catch (Exception e) {
            LOG.error("Failed to cmac", e);
            resetCardState();
            return Responses.AUTHENTICATION_ERROR;
        }

        // The plaintext is the data, then a CRC32 over the data and the OK status as 4
        // little-endian bytes, then padding to a 16-byte multiple; 10 data bytes plus 4 CRC bytes
        // fill one 16-byte block.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(16);
        try {
            buffer.write(dataToReturn);
        } catch (IOException e) {
            LOG.error("Failed to write to buffer", e);
            resetCardState();
            return Responses.EEPROM_ERROR;
        }

        long crc32 = Desfire.crc32(ArrayUtils.concat(dataToReturn, Responses.OPERATION_OK));
        Desfire.writeUInt32LE(buffer, crc32);

        Desfire.applyPadding(buffer, 16, Desfire.PaddingOption.MODE_1);

        byte[] bufferToEncrypt = buffer.toByteArray();
        byte[] encryptedData;
        try {
            // Encrypted under the session in mAuthState; the reply is the OK status followed by
            // the cipher text.
            encryptedData = mAuthState.crypto(bufferToEncrypt);
        } catch (Exception e) {
            LOG.error("Failed to encrypt payload", e);
            resetCardState();
            return Responses.AUTHENTICATION_ERROR;
        }

        return ArrayUtils.concat(Responses.OPERATION_OK, encryptedData);
    }

    @SuppressWarnings("ConstantConditions")
    private byte[] authenticateAes(final byte[] data) {
        // Each new attempt first drops the old session and pending step, so a failed attempt
        // leaves no session at all.
        resetCardState();

        // The key number from byte 1 is matched against the keys of the selected application.
        byte keyNumber = data[1];

        if(mSelectedApplication == null) {
            return Responses.PERMISSION_DENIED;
        }

        DesfireKey key = null;
        for (DesfireKey k : mSelectedApplication.getKeys()) {
            if (k.getKeyNumber() == keyNumber) {
                key = k;
                break;
            }
        }

        if (key == null) {
            return Responses.NO_SUCH_KEY;
        }
        final DesfireKey finalKey = key;

        byte[] zeroIv = new byte[16]; // all-zero IV for the first encryption

        // The challenge is rotated with rotateRight before encryption; the handler keeps rndBRot
        // both to check the reply and to build the session key.
        byte[] rndB = mRandomByteGenerator.generate(16);
        final byte[] rndBRot = Desfire.rotateRight(rndB);
        final byte[] encryptedRndB;
        try {
            encryptedRndB = DesfireCryptoUtil.aes(Cipher.ENCRYPT_MODE, finalKey.getData(), zeroIv, rndBRot);
        } catch (Exception e) {
            LOG.error("Failed to encrypt", e);
            resetCardState();
            return Responses.PERMISSION_DENIED;
        }

        // The closure keeps finalKey, rndBRot and encryptedRndB, so the next 0xAF frame continues
        // this exchange; a select or a new authenticate clears it first.
        mAdditionalFrameHandler = new DesfireFunction<byte[], byte[]>() {
            @Override
            public byte[] apply(final byte[] additionalFrameData) {
                // Cleared first so the handler runs only once; a second 0xAF gets
                // ILLEGAL_COMMAND_CODE even when this attempt fails.
                mAdditionalFrameHandler = null;

                // Bytes 1 to 32 hold two 16-byte cipher blocks; Arrays.copyOfRange fills a shorter
                // frame with zero bytes up to 32.
                byte[] encryptedRndAB = Arrays.copyOfRange(additionalFrameData, 1, 33);
                byte[] rndAB;
                byte[] encryptedRndABRot;
                byte[] receivedRndB;
                try {
                    // The first block is decrypted as RndA and the second as the rotated
                    // challenge; the second block is also the IV for the reply.
                    rndAB = DesfireCryptoUtil.aes(Cipher.DECRYPT_MODE, finalKey.getData(), encryptedRndB, Arrays.copyOfRange(encryptedRndAB, 0,16));
                    // Each block uses the cipher block before it as its IV: encryptedRndB for the
                    // first block and the first received block for the second, which chains the
                    // blocks across both frames.
                    receivedRndB = DesfireCryptoUtil.aes(Cipher.DECRYPT_MODE, finalKey.getData(), Arrays.copyOfRange(encryptedRndAB, 0,16), Arrays.copyOfRange(encryptedRndAB, 16,32));
                    // Only RndA rotated left goes back in the reply, never the challenge.
                    byte[] rndABRot = Desfire.rotateLeft(rndAB);
                    encryptedRndABRot = DesfireCryptoUtil.aes(Cipher.ENCRYPT_MODE, finalKey.getData(), Arrays.copyOfRange(encryptedRndAB, 16,32), rndABRot);
                } catch (Exception e) {
                    LOG.error("Failed to do crypto operation", e);
                    resetCardState();
                    return Responses.AUTHENTICATION_ERROR;
                }
                // Constant-time comparison of the decrypted second block with rotateLeft(rndBRot);
                // a mismatch returns AUTHENTICATION_ERROR and leaves no session.
                if (!MessageDigest.isEqual(receivedRndB, Desfire.rotateLeft(rndBRot))) {
                    resetCardState();
                    return Responses.AUTHENTICATION_ERROR;
                }

                // Four 4-byte pieces fill the 16-byte buffer exactly, so array() returns the whole
                // key with no trailing zeros.
                ByteBuffer sessionKeyMaterial = ByteBuffer.allocate(16);
                sessionKeyMaterial.put(rndAB, 0, 4); // A1-4
                sessionKeyMaterial.put(rndBRot, 0, 4); // rotated B1-4
                sessionKeyMaterial.put(rndAB, 12, 4); //A13-16
                sessionKeyMaterial.put(rndBRot, 12, 4); // rotated B13-16

                byte[] sessionKey = sessionKeyMaterial.array();

                // update the auth state
                mAuthState = new DesfireAuthState((int)keyNumber, sessionKey, DesfireCryptoUtil.ZERO_IV, Desfire.AuthenticationMode.AUTHENTICATE_AES);

                // The session is set before this reply goes out, so the next read can already use
                // it.
                return ArrayUtils.concat(Responses.OPERATION_OK, encryptedRndABRot);
            }
        };

        // The first frame of the exchange is the additional-frame status followed by the 16-byte
        // encrypted challenge.
        return ArrayUtils.concat(Responses.ADDITIONAL_FRAME, encryptedRndB);
    }

    private byte[] additionalFrame(final byte[] data) {
        // Without a pending authentication step the code is refused and no state changes.
        if (mAdditionalFrameHandler == null) {
            return Responses.ILLEGAL_COMMAND_CODE;
        }
        return mAdditionalFrameHandler.apply(data);
    }

    /**
     * Called on every error path; it ends the session and any pending authentication but keeps the
     * selected application, so the client only needs to authenticate again.
     */
    private void resetCardState() {
        mAuthState = null;
        mAdditionalFrameHandler = null;
    }

    /**
     * Returns the live list itself, so it reflects later commands.
     */
    List<Byte> getCommandTrace() {
        return mCommandTrace;
    }

    /**
     * With null keys the application gets a single key number 0 that carries the data of the
     * default application key; each overload returns this so calls can be chained.
     */
    AperioSimulatedDesfireCard addApplication(final DesfireAppId appId, final List<DesfireFile> files, final List<DesfireKey> keys) {
        List<DesfireKey> keysToUse;
        if (keys == null) {
            keysToUse = Collections.singletonList(new DesfireKey(0, getDefaultApplicationDesfireKey().getData(), 0));
        } else {
            keysToUse = keys;
        }
        DesfireApplication application = new DesfireApplication(appId, files, keysToUse);
        mApplications.add(application);
        return this;
    }

    /**
     * Wraps file and key in one-element lists, so the null-keys default of the other overload
     * never applies here.
     */
    AperioSimulatedDesfireCard addApplication(final DesfireAppId appId, final DesfireFile file, final DesfireKey key) {
        return addApplication(appId, Collections.singletonList(file), Collections.singletonList(key));
    }

    /**
     * Adds a prebuilt application as it is, with no default key filled in.
     */
    AperioSimulatedDesfireCard addApplication(final DesfireApplication application) {
        mApplications.add(application);
        return this;
    }

    /**
     * One-byte status codes that start every reply; negative literals are the same bit patterns
     * written as signed bytes, so -96 is 0xA0.
     */
    static class Responses {
        protected static final byte[] LENGTH_ERROR = ArrayUtils.byteArrayOf((byte) 0x7E);
        protected static final byte[] OPERATION_OK = ArrayUtils.byteArrayOf((byte) 0x00);
        protected static final byte[] APPLICATION_NOT_FOUND = ArrayUtils.byteArrayOf((byte) -96);
        protected static final byte[] FILE_NOT_FOUND = ArrayUtils.byteArrayOf((byte) -16);
        protected static final byte[] PERMISSION_DENIED = ArrayUtils.byteArrayOf((byte) -99);
        protected static final byte[] NO_SUCH_KEY = ArrayUtils.byteArrayOf((byte) 0x40);
        /**
         * Same value as the 0xAF command byte that continues the exchange.
         */
        protected static final byte[] ADDITIONAL_FRAME = ArrayUtils.byteArrayOf((byte) 0xAF);
        protected static final byte[] AUTHENTICATION_ERROR = ArrayUtils.byteArrayOf((byte) -82);
        protected static final byte[] ILLEGAL_COMMAND_CODE = ArrayUtils.byteArrayOf((byte) 0x1C);
        protected static final byte[] EEPROM_ERROR = ArrayUtils.byteArrayOf((byte) -18);

        private Responses() {
        }
    }

}
