/*
 * Drives NfcBackgroundService with a simulated NFC reader that stands in front of a simulated
 * BLE-style reader holding the credential's public key. configure() sets up the SDK and stores a
 * credential for facility 12345, which is the facility both readers are created with. The first
 * test registers that credential through the FIDO service, hands the resulting public key to the
 * reader, and then exchanges frames until an automatic-access listener reports a result. The
 * second test breaks the link after the config packet and checks the raw APDU replies of the next
 * tap.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.nfc.cardemulation.HostApduService;
import android.os.Looper;
import accessreader.SimulatedNfcReader;
import accessreader.SimulatedReader;
import com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An NFC reader reaches the credential through the HCE service: config packet, FIDO exchange, decision. */
@RunWith(RobolectricTestRunner.class)
public class NfcBackgroundServiceTest {
    /**
     * Credential id shared by the database row, the FIDO registration and the reader's key table;
     * all three must match for the reader to find the key.
     */
    private static final byte[] CREDENTIAL = {7, 7};

    private final Application app = RuntimeEnvironment.getApplication();

    /** The SDK with a credential for facility 12345. */
    private DefaultMobileAccess configure() throws Exception {
        // Only the setup that this call performs is needed.
        new SilentAuthenticatorTest().setUp();
        DefaultMobileAccess access = (DefaultMobileAccess) MobileAccessProvider.configure(app, null, null,
                EnumSet.noneOf(SdkFeature.class), CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED, null);
        try (Database db = access.openDatabase()) {
            // The facility, 12345, must equal the reader's facility for the reader to accept this
            // credential.
            db.addMobileCredential(new Database.MobileCredential(CREDENTIAL, 12345, "Head office", null, new Date(), false, null, false));
        }
        return access;
    }

    private SimulatedReader reader() {
        // A fixed remote device address on the Robolectric adapter, named "Front door", at
        // facility 12345.
        return new SimulatedReader(app.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55"), "Front door", 12345);
    }

    @Test
    public void readersConfigPacketStartsTheFidoExchangeThatEndsInAnAccessDecision() throws Exception {
        DefaultMobileAccess access = configure();
        // A registration request in the JSON array form that parseJsonArray reads, with a
        // user-verification policy.
        JSONArray invitation = new JSONArray("[[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\","
                + "\"appID\":\"https://ggl.example.test/facets\"},\"challenge\":\"aW52aXRl\",\"username\":\"erin\","
                + "\"policy\":{\"accepted\":[[{\"userVerification\":512}]]}}]]");
        FidoRegistrationResponse registration = (FidoRegistrationResponse) DefaultFidoServiceTest.await(
                access.getFidoService().register(CREDENTIAL, "Site", FidoRegistrationRequest.parseJsonArray(invitation), null));
        // The public key is taken from the registration assertion: it is Base64url-decoded, parsed
        // as a tag tree, and read from UAF_PUBLIC_KEY inside KRD, then turned into a P-256 key.
        PublicKey key = DefaultFidoServiceTest.p256(FidoTag.parse(Base64.getUrlDecoder().decode(registration.getAssertion(0).getValue()))
                .get(FidoTag.KRD).get(FidoTag.UAF_PUBLIC_KEY).getValue());

        List<AccessResult> results = new ArrayList<>();
        access.addAutomaticAccessListener(new AutomaticAccessListener() {
            @Override public void onAccessStarted(Reader reader) { }
            @Override public void onAccessCompleted(Reader reader, AccessResult result, ReaderConnectionError error) { results.add(result); }
            @Override public void onReturnToReaderRequired(Reader reader) { }
            @Override public void onReturnedToReader(Reader reader) { }
        });
        SimulatedReader reader = reader();
        // Registering the key lets the reader verify the signature that the FIDO exchange
        // produces.
        reader.register(CREDENTIAL, key);
        SimulatedNfcReader nfc = new SimulatedNfcReader(reader, 12345, "Front door", new byte[]{1, 2, 3, 4});

        // tap returns true once the service has taken the reader's first command.
        assertTrue(nfc.tap(Robolectric.setupService(NfcBackgroundService.class)));
        // Each round moves one frame pair and drains the main looper, for up to 2000 rounds of 2
        // ms, stopping at the first result.
        for (int i = 0; i < 2000 && results.isEmpty(); i++) {
            nfc.exchange();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        // The reader's own decision and the listener's result must agree.
        assertEquals(List.of("granted"), reader.getDecisions());
        assertEquals(AccessDecision.GRANTED, results.get(0).getAccessDecision());
    }

    @Test
    public void connectionLostWhileAwaitingTheFidoResultIsResumedOnTheNextTap() throws Exception {
        configure();
        NfcBackgroundService service = Robolectric.setupService(NfcBackgroundService.class);
        SimulatedNfcReader nfc = new SimulatedNfcReader(reader(), 12345, "Front door", new byte[]{1, 2, 3, 4});
        assertTrue(nfc.tap(service));
        nfc.exchange(); // the config packet
        // Link loss leaves the exchange waiting for the FIDO result with no reader attached.
        nfc.leave(HostApduService.DEACTIVATION_LINK_LOSS);

        // The next tap opens with an ISO 7816 SELECT, which the service answers with the success
        // status 9000.
        assertArrayEquals(Util.hexStringToByteArray("9000"),
                service.processCommandApdu(Util.hexStringToByteArray("00A4040009F04D4143434553530100"), null));
        // the first answer resumes the connection of the config packet's id
        assertArrayEquals(Util.hexStringToByteArray("FE010203049000"),
                service.processCommandApdu(Util.hexStringToByteArray("8010000000"), null));
    }
}
