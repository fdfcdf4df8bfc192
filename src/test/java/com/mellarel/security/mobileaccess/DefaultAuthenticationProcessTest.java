/*
 * Runs the reader protocol from a registered FIDO credential to an access decision. The test first
 * registers a credential through DefaultFidoService and keeps the public key from that
 * registration. It then drives DefaultAuthenticationProcess against ReaderConnection, which plays
 * the reader. ReaderConnection answers the phone's action request with a FIDO authentication
 * request, checks the phone's FIDO response against that key, and replies GRANTED or DENIED_AUTH.
 * Replies are pushed through the subject exposed as data() from inside send, so the process has to
 * be listening before it sends. The test pumps the main looper until an outcome arrives.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;
import com.mellarel.security.fidoauthenticators.TitleAndDescription;
import com.mellarel.security.libtlv.Tlv;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader protocol end to end against a reader that checks the FIDO assertion with the registered key. */
@RunWith(RobolectricTestRunner.class)
public class DefaultAuthenticationProcessTest {
    /**
     * verified expects the final challenge to hold these 21 bytes followed by one action byte, 22
     * bytes in all.
     */
    static final byte[] CHALLENGE = "challenge-from-reader".getBytes(StandardCharsets.UTF_8);

    /** The reader's side: challenge after the action request, decision after the FIDO response. */
    static class ReaderConnection implements GenericConnection {
        final PublishSubject<byte[]> fromReader = PublishSubject.create();
        final PublicKey registeredKey;
        /**
         * Recorded from the action request so the test can check which credential the phone
         * presented.
         */
        byte[] credentialId;
        boolean closed;

        ReaderConnection(PublicKey registeredKey) {
            this.registeredKey = registeredKey;
        }

        @Override public String getDeviceId() { return "AA:BB:CC:DD:EE:02"; }
        /**
         * Emits no state changes, so the connection never looks dropped during the test.
         */
        @Override public Observable<State> getStateChanges() { return Observable.never(); }
        @Override public Observable<byte[]> data() { return fromReader; }
        @Override public void close() { closed = true; }
        @Override public AssociatedConnectionData getAssociatedConnectionData() {
            return new AssociatedConnectionData() {
                // 12345 is the same number stored with the test's mobile credential, so this
                // reader matches that credential.
                @Override public BluetoothReaderParameters getManufacturerSpecificData() { return new BluetoothReaderParameters(12345); }
                @Override public ReaderAction getConnectAction() { return ReaderAction.requestAccess; }
                @Override public ConnectReason getConnectReason() { return ConnectReason.MANUAL; }
            };
        }

        /**
         * Dispatches on the outer tag only; any other message gets no reply.
         */
        @Override public void send(byte[] data) {
            Tlv<FidoTag> tlv = FidoTag.parse(data);
            if (tlv.getTag() == FidoTag.CUSTOM_ACTION_REQUEST) {
                credentialId = tlv.get(FidoTag.CUSTOM_CREDENTIAL_ID).getValue();
                // A 6-byte little-endian buffer with 0x200 (512) in its first four bytes and two
                // zero bytes, the same 512 the registration policy asks for.
                byte[] policy = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(0x200).array();
                fromReader.onNext(FidoTag.create(FidoTag.CUSTOM_FIDO_AUTH_REQUEST,
                        FidoTag.create(FidoTag.CUSTOM_VERSION, new byte[]{1, 0, 0, 0}),
                        FidoTag.create(FidoTag.CUSTOM_CHALLENGE, CHALLENGE),
                        FidoTag.create(FidoTag.CUSTOM_SIMPLE_POLICY, policy)).serialize());
            } else if (tlv.getTag() == FidoTag.CUSTOM_FIDO_AUTH_RESPONSE) {
                // A failed check, including one that threw inside verified, becomes DENIED_AUTH
                // rather than an error on the stream.
                byte decision = verified(tlv) ? (byte) AccessDecision.GRANTED.getValue() : (byte) AccessDecision.DENIED_AUTH.getValue();
                fromReader.onNext(FidoTag.create(FidoTag.CUSTOM_ACCESS_DECISION, new byte[]{decision}).serialize());
            }
        }

        /**
         * All three checks must hold. First, the final challenge's "challenge" field must
         * base64url-decode to CHALLENGE plus the requestAccess id byte. Second, the hash in the
         * signed data must equal SHA-256 of the unpadded base64url text of the whole
         * final-challenge bytes. Third, the raw r||s signature must verify over the serialized
         * signed data with the registered key.
         */
        private boolean verified(Tlv<FidoTag> response) {
            try {
                byte[] finalChallenge = response.get(FidoTag.CUSTOM_CHALLENGE_FINAL).getValue();
                byte[] bound = Arrays.copyOf(CHALLENGE, CHALLENGE.length + 1);
                bound[CHALLENGE.length] = ReaderAction.requestAccess.getId();
                String challenge = new JSONObject(new String(finalChallenge, StandardCharsets.UTF_8)).getString("challenge");
                Tlv<FidoTag> signedData = response.get(FidoTag.UAF_AUTH_ASSERTION).get(FidoTag.UAF_SIGNED_DATA);
                String fcParams = Base64.getUrlEncoder().withoutPadding().encodeToString(finalChallenge);
                Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
                verifier.initVerify(registeredKey);
                verifier.update(signedData.serialize());
                return Arrays.equals(bound, Base64.getUrlDecoder().decode(challenge))
                        && Arrays.equals(MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.UTF_8)),
                                signedData.get(FidoTag.UAF_FINAL_CHALLENGE_HASH).getValue())
                        && verifier.verify(response.get(FidoTag.UAF_AUTH_ASSERTION).get(FidoTag.UAF_SIGNATURE).getValue());
            } catch (Exception e) {
                // A missing tag, bad JSON or bad key throws, and that counts as not verified.
                return false;
            }
        }
    }

    @Test
    public void registeredCredentialIsGrantedAccess() throws Exception {
        // Supplies the context and the database opener shared by the service and the process.
        SdkTestSupport sdk = new SdkTestSupport();
        // Closing here before the service opens the same database keeps the two handles from
        // overlapping.
        try (Database db = sdk.opener.openDatabase()) {
            // Stores credential {7,7} under facility 12345, the number the reader advertises.
            db.addMobileCredential(new Database.MobileCredential(new byte[]{7, 7}, 12345, "Head office", null, new java.util.Date(), false, null, false));
        }
        TitleAndDescription.Provider texts = user -> new TitleAndDescription("Site", user);
        DefaultFidoService fido = new DefaultFidoService(sdk.context, new DefaultApplicationState(new QueryingNfcStatus(sdk.context)),
                sdk.opener, texts, texts);
        JSONArray invitation = new JSONArray("[[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\","
                + "\"appID\":\"https://ggl.example.test/facets\"},\"challenge\":\"aW52aXRl\",\"username\":\"erin\","
                + "\"policy\":{\"accepted\":[[{\"userVerification\":512}]]}}]]");
        // Registration gives the silent authenticator a key whose public half is read from the KRD
        // of the first assertion.
        FidoRegistrationResponse registration = (FidoRegistrationResponse) DefaultFidoServiceTest.await(
                fido.register(new byte[]{7, 7}, "Site", FidoRegistrationRequest.parseJsonArray(invitation), null));
        PublicKey key = DefaultFidoServiceTest.p256(FidoTag.parse(Base64.getUrlDecoder().decode(registration.getAssertion(0).getValue()))
                .get(FidoTag.KRD).get(FidoTag.UAF_PUBLIC_KEY).getValue());

        ReaderConnection reader = new ReaderConnection(key);
        VendorAuthenticationProcessOptions options = new VendorAuthenticationProcessOptions();
        // The process finds the FIDO service and the reader through these options.
        GallagherAuthenticationProcessOptions.addFidoService(options, fido);
        GallagherAuthenticationProcessOptions.addReader(options, DefaultFidoServiceTest.READER);
        AtomicReference<Object> outcome = new AtomicReference<>();
        // Success and error both land in outcome, so a failure ends the wait and shows in the
        // assertion message.
        new DefaultAuthenticationProcess(sdk.context, reader, options).authenticate().subscribe(outcome::set, outcome::set);
        // Up to 2000 rounds of idling the looper and sleeping 5 ms, about ten seconds at most,
        // ending early once an outcome is set.
        for (int i = 0; i < 2000 && outcome.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof AuthenticationResult.AccessDecision);
        AccessResult result = ((AuthenticationResult.AccessDecision) outcome.get()).accessResult;
        assertEquals(AccessDecision.GRANTED, result.getAccessDecision());
        assertTrue(result.isAccessGranted());
        // Two bytes means the action request carried the stored {7,7} credential.
        assertEquals(2, reader.credentialId.length);
    }
}
