/*
 * Registers a silent-authenticator credential from a cloud-style UAF Reg invitation. It then
 * builds a reader's authentication request, has the service answer it, and checks the answer as a
 * reader would. The path runs from register and the KRD public key, through getCredentials and
 * generateAuthenticationRequest, to authenticateForReader. The answer's byte form is then wrapped
 * and parsed as the reader would receive it. The checks cover the final challenge's content, the
 * hash of that challenge inside the signed data, and the signature. await, READER and p256 are
 * reused by DefaultAuthenticationProcessTest.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import com.mellarel.rx.Observable;
import com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest;
import com.mellarel.security.fidoauthenticators.TitleAndDescription;
import com.mellarel.security.libtlv.Tlv;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A reader's authentication request answered through DefaultFidoService and the silent authenticator. */
@RunWith(RobolectricTestRunner.class)
public class DefaultFidoServiceTest {

    /**
     * Keeps the first value or error, pumping the main looper up to 2000 times with 5 ms sleeps.
     * An error is rethrown as AssertionError, and if nothing arrives it returns null.
     */
    static Object await(Observable<?> observable) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        observable.subscribe(result::set, result::set);
        for (int i = 0; i < 2000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        return result.get();
    }

    /**
     * A fixed reader whose parcel form writes nothing.
     */
    static final Reader READER = new Reader() {
        @Override public String getId() { return "AA:BB:CC:DD:EE:01"; }
        @Override public String getName() { return "Front door"; }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) { }
    };

    @Test
    public void readerRequestIsAnsweredWithAVerifiableAssertion() throws Exception {
        // Runs the silent authenticator test's setup before the service is created.
        new SilentAuthenticatorTest().setUp();
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "mobileaccess.db");
        DatabaseOpener opener = new DatabaseOpener() {
            @Override public Database openDatabase() { return new DefaultDatabase(file); }
            @Override public File configuredPath() { return file; }
        };
        TitleAndDescription.Provider texts = user -> new TitleAndDescription("Site", user);
        DefaultFidoService service = new DefaultFidoService(context, new DefaultApplicationState(new QueryingNfcStatus(context)),
                opener, texts, texts);

        // The cloud's invitation carries a Reg request for a silent (no user verification) authenticator.
        byte[] credentialId = {1, 2, 3, 4, 5, 6, 7, 8};
        JSONArray invitation = new JSONArray("[[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\","
                + "\"appID\":\"https://ggl.example.test/facets\"},\"challenge\":\"aW52aXRl\",\"username\":\"dana\","
                + "\"policy\":{\"accepted\":[[{\"userVerification\":512}]]}}]]");
        FidoRegistrationResponse registration = (FidoRegistrationResponse) await(
                service.register(credentialId, "Site", FidoRegistrationRequest.parseJsonArray(invitation), null));
        // The first assertion is base64url-decoded into a TLV whose KRD holds the new public key.
        Tlv<FidoTag> krd = FidoTag.parse(Base64.getUrlDecoder().decode(registration.getAssertion(0).getValue())).get(FidoTag.KRD);
        PublicKey key = p256(krd.get(FidoTag.UAF_PUBLIC_KEY).getValue());
        List<FidoCredential> credentials = service.getCredentials(credentialId);
        assertEquals(1, credentials.size());
        // Registration stored exactly one credential, under the silent authenticator's AAID.
        assertEquals("0041#A003", new String(credentials.get(0).getAaid(), StandardCharsets.UTF_8));

        // The reader's challenge with a simple policy asking for no user verification.
        byte[] challenge = "reader-challenge-16".getBytes(StandardCharsets.UTF_8);
        // The same 6-byte little-endian policy, holding 0x200 (512).
        byte[] policy = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(0x200).array();
        byte[] request = FidoTag.create(FidoTag.CUSTOM_FIDO_AUTH_REQUEST,
                FidoTag.create(FidoTag.CUSTOM_VERSION, new byte[]{1, 0, 0, 0}),
                FidoTag.create(FidoTag.CUSTOM_CHALLENGE, challenge),
                FidoTag.create(FidoTag.CUSTOM_SIMPLE_POLICY, policy)).serialize();
        // Bytes tied to the requestAccess action and this credential, passed with the request.
        byte[] service0 = ReaderAction.requestAccess.resolveChallengeBytes(credentialId);
        FidoJsonResult json = DefaultFidoService.generateAuthenticationRequest(request, service0, credentials);
        String answer = (String) await(service.authenticateForReader(json.getJsonString(), 0, READER));

        // What the phone sends back, as the reader reads it.
        Tlv<FidoTag> response = FidoTag.parse(FidoTag.create(FidoTag.CUSTOM_FIDO_AUTH_RESPONSE,
                DefaultFidoService.authenticationResponseJsonToByteArray(answer)).serialize());
        byte[] finalChallengeBytes = response.get(FidoTag.CUSTOM_CHALLENGE_FINAL).getValue();
        JSONObject finalChallenge = new JSONObject(new String(finalChallengeBytes, StandardCharsets.UTF_8));
        String fcParams = Base64.getUrlEncoder().withoutPadding().encodeToString(finalChallengeBytes);
        // The 19-byte reader challenge followed by one zero byte, 20 bytes, which Arrays.copyOf
        // pads in.
        byte[] expected = Arrays.copyOf(challenge, challenge.length + 1);
        assertArrayEquals(expected, Base64.getUrlDecoder().decode(finalChallenge.getString("challenge")));
        Tlv<FidoTag> assertion = response.get(FidoTag.UAF_AUTH_ASSERTION);
        Tlv<FidoTag> signedData = assertion.get(FidoTag.UAF_SIGNED_DATA);
        // The signed data must carry SHA-256 of the unpadded base64url text of the exact
        // final-challenge bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.UTF_8)),
                signedData.get(FidoTag.UAF_FINAL_CHALLENGE_HASH).getValue());
        // P1363 form takes the raw 64-byte r||s signature rather than DER.
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(key);
        verifier.update(signedData.serialize());
        assertTrue(verifier.verify(assertion.get(FidoTag.UAF_SIGNATURE).getValue()));
    }

    /**
     * Reads an uncompressed point: byte 0 is skipped, bytes 1–32 give x and 33–64 give y, each as
     * an unsigned big-endian number. These are placed on a secp256r1 curve spec obtained through
     * AlgorithmParameters.
     */
    static PublicKey p256(byte[] x962) throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(x962, 1, 33)), new BigInteger(1, Arrays.copyOfRange(x962, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
    }
}
