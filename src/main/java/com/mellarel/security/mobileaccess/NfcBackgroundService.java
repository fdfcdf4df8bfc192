package com.mellarel.security.mobileaccess;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host card emulation service through which an NFC reader reaches the mobile credential. The
 * reader's side of the APDU exchange:
 * <ul>
 * <li>SELECT by name {@code 00 A4 04 00 Lc <AID> [Le]} with the AID F04D41434345535301 (also in
 * xml/ggl_apdu_service) opens a connection, or resumes the suspended one; answer {@code 90 00}, or
 * {@code 6A 82} when no credential may connect now.</li>
 * <li>DATA {@code 80 10 00 00 [Lc <fragment>] [Le]} hands the phone one fragment of the reader's
 * message (none: just a poll); the answer is the phone's next fragment, possibly empty, then
 * {@code 90 00}. Fragments are FIDO U2F frames (see {@link FidoU2fFragmenter}).</li>
 * <li>Markers in an answer: {@link #DROP_CONNECTION} (the phone drops the connection) and
 * {@link #RESUME_CONNECTION} followed by the connection id of the config packet (the phone resumes
 * that connection).</li>
 * <li>Any other APDU: {@code 6D 00}; DATA without a connection: {@code 69 85}.</li>
 * </ul>
 * When the reader goes away (onDeactivated) a connection still awaiting its FIDO result is
 * suspended in the application state, any other is disconnected.
 */
public class NfcBackgroundService extends HostApduService {
    private static final Logger LOG = LoggerFactory.getLogger(NfcBackgroundService.class);

    static final byte[] AID = Util.hexStringToByteArray("F04D41434345535301");
    static final byte[] DROP_CONNECTION = {(byte) 0xFF};
    static final byte RESUME_CONNECTION = (byte) 0xFE;

    private static final byte[] SELECT_HEADER = {0x00, (byte) 0xA4, 0x04, 0x00};
    private static final byte[] DATA_HEADER = {(byte) 0x80, 0x10, 0x00, 0x00};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] CONDITIONS_NOT_SATISFIED = {0x69, (byte) 0x85};
    private static final byte[] INS_NOT_SUPPORTED = {0x6D, 0x00};

    private DefaultNfcConnection mConnection;

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if (apdu.length < 4) {
            return INS_NOT_SUPPORTED;
        }
        byte[] header = Arrays.copyOf(apdu, 4);
        byte[] body = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + Util.toUnsignedInt(apdu[4])) : new byte[0];
        if (Arrays.equals(header, SELECT_HEADER) && Arrays.equals(body, AID)) {
            return select();
        }
        if (Arrays.equals(header, DATA_HEADER)) {
            if (mConnection == null) {
                return CONDITIONS_NOT_SATISFIED;
            }
            if (body.length > 0) {
                mConnection.enqueueFragment(body);
            }
            return ArrayUtils.concat(mConnection.getResponse(), OK);
        }
        return INS_NOT_SUPPORTED;
    }

    private byte[] select() {
        MobileAccess mobileAccess = MobileAccessProvider.getInstance();
        if (!(mobileAccess instanceof DefaultMobileAccess)) {
            LOG.warn("NFC reader selected the credential before the SDK was configured");
            return FILE_NOT_FOUND;
        }
        DefaultMobileAccess access = (DefaultMobileAccess) mobileAccess;
        ApplicationState applicationState = access.getApplicationState();
        if (mConnection != null) {
            mConnection.disconnect();
        }
        NfcConnection suspended = applicationState.getAndClearSuspendedNfcConnection();
        if (suspended instanceof DefaultNfcConnection) {
            mConnection = (DefaultNfcConnection) suspended;
            mConnection.resume();
            return OK;
        }
        if (!applicationState.isNfcAutoConnectAllowed()) {
            mConnection = null;
            return FILE_NOT_FOUND;
        }
        mConnection = new DefaultNfcConnection(access.getContext(), applicationState, access.getBroadcastService(),
                access.getFidoService(), access.getEnvironment(), access.getMobileCredentialService(),
                access.getNotificationScheduler());
        return OK;
    }

    @Override
    public void onDeactivated(int reason) {
        if (mConnection == null) {
            return;
        }
        MobileAccess mobileAccess = MobileAccessProvider.getInstance();
        if (mConnection.isSuspendable() && mobileAccess instanceof DefaultMobileAccess) {
            mConnection.suspend();
            ((DefaultMobileAccess) mobileAccess).getApplicationState().setSuspendedNfcConnection(mConnection);
        } else {
            mConnection.disconnect();
        }
        mConnection = null;
    }
}
