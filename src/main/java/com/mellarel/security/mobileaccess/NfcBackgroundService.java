package com.mellarel.security.mobileaccess;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.util.Arrays;

/**
 * The phone as an NFC card for readers (host card emulation). The APDUs, as this SDK speaks them,
 * written down here once:
 * <ul>
 * <li>SELECT (00 A4 04 00, Lc, the AID F0 6D 61 63 63 65 73 73) starts a connection, or resumes the
 * one suspended when the phone left the reader; answer 90 00;</li>
 * <li>EXCHANGE (80 10 00 00, Lc, one fragment of the reader's message; Lc 0 only polls) hands the
 * fragment to the connection; the answer is the connection's next fragment (possibly empty)
 * followed by 90 00.</li>
 * </ul>
 * Fragments are the connection's FIDO U2F-style frames. Two one-byte frames are markers: 0xDD
 * asks the reader to drop the connection, 0xEE followed by the connection id tells it the
 * suspended connection resumes. Other commands get 6D 00; 6F 00 before the SDK is configured.
 */
public class NfcBackgroundService extends HostApduService {
    static final byte[] DROP_CONNECTION = {(byte) 0xDD};
    static final byte RESUME_CONNECTION = (byte) 0xEE;

    static final byte[] AID = {(byte) 0xF0, 0x6D, 0x61, 0x63, 0x63, 0x65, 0x73, 0x73};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] UNKNOWN_INSTRUCTION = {0x6D, 0x00};
    private static final byte[] NOT_READY = {0x6F, 0x00};

    private DefaultNfcConnection mConnection;

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if (apdu.length < 4) {
            return UNKNOWN_INSTRUCTION;
        }
        if (apdu[0] == 0x00 && apdu[1] == (byte) 0xA4) {
            return select(apdu);
        }
        if (apdu[0] == (byte) 0x80 && apdu[1] == 0x10 && mConnection != null) {
            int length = apdu.length > 4 ? apdu[4] & 0xFF : 0;
            if (length > 0 && apdu.length >= 5 + length) {
                mConnection.enqueueFragment(Arrays.copyOfRange(apdu, 5, 5 + length));
            }
            return ArrayUtils.concat(mConnection.getResponse(), OK);
        }
        return UNKNOWN_INSTRUCTION;
    }

    private byte[] select(byte[] apdu) {
        int length = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        if (apdu.length < 5 + length || !Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + length), AID)) {
            return UNKNOWN_INSTRUCTION;
        }
        DefaultMobileAccess sdk;
        try {
            sdk = (DefaultMobileAccess) MobileAccessProvider.getInstance();
        } catch (IllegalStateException e) {
            return NOT_READY;
        }
        NfcConnection suspended = sdk.getApplicationState().getAndClearSuspendedNfcConnection();
        if (suspended instanceof DefaultNfcConnection) {
            mConnection = (DefaultNfcConnection) suspended;
            mConnection.resume();
        } else {
            mConnection = new DefaultNfcConnection(this, sdk.getApplicationState(), sdk.getBroadcastService(),
                    sdk.getFidoService(), sdk.getEnvironment(), sdk.getMobileCredentialService(),
                    sdk.getNotificationScheduler());
        }
        return OK;
    }

    /**
     * A connection waiting for the FIDO answer is suspended, so the phone can return to the
     * reader; any other is ended.
     */
    @Override
    public void onDeactivated(int reason) {
        if (mConnection == null) {
            return;
        }
        if (mConnection.isSuspendable()) {
            mConnection.suspend();
            try {
                ((DefaultMobileAccess) MobileAccessProvider.getInstance()).getApplicationState().setSuspendedNfcConnection(mConnection);
            } catch (IllegalStateException e) {
                mConnection.disconnect();
            }
        } else {
            mConnection.disconnect();
        }
        mConnection = null;
    }
}
