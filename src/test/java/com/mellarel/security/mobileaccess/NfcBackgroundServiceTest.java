package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcelable;
import java.io.File;
import java.security.PublicKey;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A reader talking APDUs to the phone's card emulation: config packet, FIDO exchange, access decision. */
@RunWith(RobolectricTestRunner.class)
public class NfcBackgroundServiceTest {

    private static byte[] exchange(byte[] fragment) {
        byte[] apdu = new byte[5 + fragment.length];
        apdu[0] = (byte) 0x80;
        apdu[1] = 0x10;
        apdu[4] = (byte) fragment.length;
        System.arraycopy(fragment, 0, apdu, 5, fragment.length);
        return apdu;
    }

    @Test
    public void configPacketStartsAnExchangeThatEndsInAnAccessDecision() throws Exception {
        SdkTestSupport sdk = new SdkTestSupport();
        DefaultMobileAccess mobileAccess = (DefaultMobileAccess) MobileAccessProvider.configure((android.app.Application) sdk.context,
                new File(sdk.context.getFilesDir(), "nfc.db").getPath(), null, EnumSet.noneOf(SdkFeature.class),
                CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED, null);
        byte[] credentialId = {7, 7};
        try (Database db = mobileAccess.openDatabase()) {
            db.addMobileCredential(new Database.MobileCredential(credentialId, 0x030201, "Gate site", null, new Date(), false, null, false));
        }
        JSONArray invitation = new JSONArray("[[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\","
                + "\"appID\":\"https://ggl.example.test/facets\"},\"challenge\":\"bmZj\",\"username\":\"nfc\","
                + "\"policy\":{\"accepted\":[[{\"userVerification\":512}]]}}]]");
        FidoRegistrationResponse registration = (FidoRegistrationResponse) DefaultFidoServiceTest.await(mobileAccess.getFidoService()
                .register(credentialId, "Site", FidoRegistrationRequest.parseJsonArray(invitation), null));
        PublicKey key = DefaultFidoServiceTest.p256(FidoTag.parse(Base64.getUrlDecoder().decode(registration.getAssertion(0).getValue()))
                .get(FidoTag.KRD).get(FidoTag.UAF_PUBLIC_KEY).getValue());

        AtomicReference<Parcelable> outcome = new AtomicReference<>();
        mobileAccess.getBroadcastService().addConnectionStateListener((context, reader, reason, state, data) -> {
            if (state == ReaderConnectionState.DISCONNECTED) {
                outcome.set(data);
            }
        });

        // The reader: its protocol brain from the Bluetooth test, speaking through APDUs.
        DefaultAuthenticationProcessTest.ReaderConnection reader = new DefaultAuthenticationProcessTest.ReaderConnection(key);
        Deque<byte[]> toPhone = new ArrayDeque<>();
        reader.fromReader.subscribe(reply -> toPhone.addAll(new FidoU2fFragmenter(250).getFragmentedFrames(reply)));
        FidoU2fDefragmenter fromPhone = FidoU2fDefragmenter.create(250);
        fromPhone.subscribe(reader::send);

        NfcBackgroundService service = Robolectric.buildService(NfcBackgroundService.class).create().get();
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xF0, 0x6D, 0x61, 0x63, 0x63, 0x65, 0x73, 0x73, 0x00};
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, service.processCommandApdu(select, null));
        toPhone.addAll(new FidoU2fFragmenter(250).getFragmentedFrames(FidoTag.create(FidoTag.NFC_CONFIG_PACKET,
                FidoTag.create(FidoTag.NFC_FACILITY_ID, new byte[]{1, 2, 3}),
                FidoTag.create(FidoTag.NFC_DOOR_NAME, "Gate".getBytes()),
                FidoTag.create(FidoTag.NFC_CONNECTION_ID, new byte[]{9, 9, 9, 9}),
                FidoTag.create(FidoTag.NFC_SECOND_FACTOR, new byte[]{0})).serialize()));

        for (int i = 0; i < 3000 && outcome.get() == null; i++) {
            byte[] fragment = toPhone.isEmpty() ? new byte[0] : toPhone.poll();
            byte[] response = service.processCommandApdu(exchange(fragment), null);
            assertEquals((byte) 0x90, response[response.length - 2]);
            if (response.length > 2) {
                fromPhone.enqueueFragment(java.util.Arrays.copyOf(response, response.length - 2));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }

        AccessResult result = ((AuthenticationResult.AccessDecision) outcome.get()).accessResult;
        assertEquals(AccessDecision.GRANTED, result.getAccessDecision());
        assertArrayEquals(credentialId, reader.credentialId);
    }
}
