/*
 * Sends FIDO UAF server messages through handleFidoUAFJson with the silent authenticator and
 * checks the responses down to the signed bytes. Setup installs the keystore provider, registers
 * the authenticators and sets signature bytes on the app's package info. The main test registers,
 * parses the TLV assertion for the key data and verifies the signature with the returned P-256
 * key. It then authenticates with that key id and verifies again. Finally it deregisters and
 * checks that the same authentication no longer finds a suitable authenticator. The static helpers
 * also serve the PIN authenticator test.
 */
package com.mellarel.security.fidoauthenticators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import androidkeystore.AndroidKeyStoreProvider;
import com.mellarel.rx.Observable;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A FIDO server's Reg, Auth and Dereg messages through handleFidoUAFJson with the silent authenticator. */
@RunWith(RobolectricTestRunner.class)
public class SilentAuthenticatorTest {
    /**
     * The app id is sent in every request header and is expected back in the Auth response header.
     */
    static final String APP_ID = "https://ggl.example.test/uaf/facets";
    /**
     * Every request built by request() declares protocol version 1.0; a message declaring major
     * version 2 is refused below.
     */
    static final String UPV = "{\"major\":1,\"minor\":0}";

    private Context context;

    @Before
    public void setUp() {
        // Providers stay installed for the whole JVM across tests, so this one is added only when
        // none of that name is present.
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        FidoAuthenticatorsHelpers.setupAuthenticators();
        context = RuntimeEnvironment.getApplication();
        // Both the legacy signatures and signingInfo are given the same signature, so either way
        // of reading the package's signer sees it.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] {new Signature("30820100a003020102")};
        info.signingInfo = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(info.signatures);
    }

    /**
     * Subscribes and records whichever comes first, the value or the error. It polls up to 2000
     * rounds, idling the main looper and sleeping 5 ms, and returns null if nothing arrived.
     */
    static Object await(Observable<?> observable) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        observable.subscribe(result::set, result::set);
        for (int i = 0; i < 2000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    /**
     * An error becomes an AssertionError carrying the cause. A timeout yields null, which fails
     * when its fields are read.
     */
    FidoUAFOperationResponse run(String message) throws Exception {
        Object result = await(FidoAuthenticatorsHelpers.handleFidoUAFJson(message, context,
                new JSONFileFidoASMPersistence(), new TitleAndDescription("Site", "Sign in"), context.getPackageName()));
        if (result instanceof Throwable) {
            throw new AssertionError("operation failed", (Throwable) result);
        }
        return (FidoUAFOperationResponse) result;
    }

    /**
     * Builds a one-element JSON array whose object holds the header, then the extra fields. For
     * example, request("Dereg", "\"authenticators\":[...]") gives
     * [{"header":{...,"op":"Dereg",...},"authenticators":[...]}].
     */
    static String request(String op, String extra) {
        return "[{\"header\":{\"upv\":" + UPV + ",\"op\":\"" + op + "\",\"appID\":\"" + APP_ID
                + "\",\"serverData\":\"sd-1\"}," + extra + "}]";
    }

    /**
     * Wraps the criteria as a single accepted group with one entry, ready to append to a request's
     * extra fields.
     */
    static String policy(String criteria) {
        return "\"policy\":{\"accepted\":[[" + criteria + "]]}";
    }

    /**
     * Decodes URL-safe base64; Java's decoder accepts input with or without padding.
     */
    static byte[] b64(String s) {
        return java.util.Base64.getUrlDecoder().decode(s);
    }

    /**
     * Expects an uncompressed point, which the test checks starts with 4. X comes from bytes 1 to
     * 32 and Y from bytes 33 to 64, each read as unsigned, on the secp256r1 curve.
     */
    static PublicKey p256(byte[] x962) throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(x962, 1, 33)), new BigInteger(1, Arrays.copyOfRange(x962, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
    }

    static boolean verify(PublicKey key, byte[] signed, byte[] rawSignature) throws Exception {
        // The P1363 variant takes the signature as raw r and s concatenated rather than
        // DER-encoded.
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(key);
        verifier.update(signed);
        return verifier.verify(rawSignature);
    }

    /** The bytes of the first TLV inside a composite value (its header and value). */
    static byte[] firstTlv(byte[] composite) {
        // Skips the outer tag and length (4 bytes), reads the inner length from bytes 6 and 7 low
        // byte first, and copies from offset 4 up to 8 plus that length. If bytes 6 and 7 are 0x10
        // and 0x01, the length is 272, so bytes 4 to 279 are returned.
        int length = (composite[6] & 0xFF) | ((composite[7] & 0xFF) << 8);
        return Arrays.copyOfRange(composite, 4, 8 + length);
    }

    @Test
    public void registerAuthenticateDeregister() throws Exception {
        // Reg: the assertion carries the AAID, the key id and a P-256 public key.
        FidoUAFOperationResponse reg = run(request("Reg",
                "\"challenge\":\"cmVnLWNoYWxsZW5nZQ\",\"username\":\"alice\"," + policy("{\"aaid\":[\"0041#A003\"]}")));
        assertEquals(FidoUAFErrorCode.NO_ERROR, reg.errorCode);
        JSONObject regResponse = new JSONArray(reg.message).getJSONObject(0);
        assertEquals("UAFV1TLV", regResponse.getJSONArray("assertions").getJSONObject(0).getString("assertionScheme"));
        byte[] regAssertion = b64(regResponse.getJSONArray("assertions").getJSONObject(0).getString("assertion"));
        // The registration data is the composite read from the assertion; the AAID, key id and
        // public key below are its children.
        TLVWrapper krd = new TLVWrapper(regAssertion).get((short) 0x3E03);
        assertArrayEquals("0041#A003".getBytes(StandardCharsets.UTF_8), krd.get((short) 0x2E0B).getValue());
        byte[] keyId = krd.get((short) 0x2E09).getValue();
        byte[] publicKey = krd.get((short) 0x2E0C).getValue();
        // 65 bytes starting with 4 is the uncompressed form that p256 takes apart.
        assertEquals(65, publicKey.length);
        assertEquals(4, publicKey[0]);
        PublicKey key = p256(publicKey);
        byte[] regSignature = new TLVWrapper(regAssertion).get((short) 0x3E08).get((short) 0x2E06).getValue();
        // The registration signature is checked over the first inner TLV of the assertion, as
        // firstTlv extracts it.
        assertTrue(verify(key, firstTlv(regAssertion), regSignature));
        // The key id is re-encoded as unpadded URL-safe base64 for the policy's keyIDs and for
        // Dereg.
        String keyIdText = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(keyId);
        // Narrows the accepted authenticator to this AAID and this registered key.
        String authPolicy = policy("{\"aaid\":[\"0041#A003\"],\"keyIDs\":[\"" + keyIdText + "\"]}");

        // Auth: the signature over the signed data verifies with the registered key; fcParams carry the challenge.
        FidoUAFOperationResponse auth = run(request("Auth", "\"challenge\":\"YXV0aC1jaGFsbGVuZ2U\"," + authPolicy));
        assertEquals(FidoUAFErrorCode.NO_ERROR, auth.errorCode);
        JSONObject authResponse = new JSONArray(auth.message).getJSONObject(0);
        // fcParams arrives as base64 of a JSON object; the challenge inside must equal the one
        // sent.
        JSONObject fcParams = new JSONObject(new String(b64(authResponse.getString("fcParams")), StandardCharsets.UTF_8));
        assertEquals("YXV0aC1jaGFsbGVuZ2U", fcParams.getString("challenge"));
        assertEquals(APP_ID, authResponse.getJSONObject("header").getString("appID"));
        byte[] authAssertion = b64(authResponse.getJSONArray("assertions").getJSONObject(0).getString("assertion"));
        TLVWrapper signedData = new TLVWrapper(authAssertion).get((short) 0x3E04);
        // The signed data must name the key id returned at registration.
        assertArrayEquals(keyId, signedData.get((short) 0x2E09).getValue());
        // The Auth signature is looked up on the whole assertion and verified with the registered
        // key.
        assertTrue(verify(key, firstTlv(authAssertion), new TLVWrapper(authAssertion).get((short) 0x2E06).getValue()));

        // Dereg removes the key, so the same Auth finds no suitable authenticator.
        FidoUAFOperationResponse dereg = run(request("Dereg",
                "\"authenticators\":[{\"aaid\":\"0041#A003\",\"keyID\":\"" + keyIdText + "\"}]"));
        assertEquals(FidoUAFErrorCode.NO_ERROR, dereg.errorCode);
        // After Dereg, the same Auth policy matches no key and yields NO_SUITABLE_AUTHENTICATOR in
        // the response.
        assertEquals(FidoUAFErrorCode.NO_SUITABLE_AUTHENTICATOR,
                run(request("Auth", "\"challenge\":\"YWdhaW4\"," + authPolicy)).errorCode);
    }

    @Test
    public void aUsernameOfMoreThan127BytesRegisters() throws Exception {
        String username = "\u00f6".repeat(100); // 200 bytes in UTF-8
        assertEquals(FidoUAFErrorCode.NO_ERROR, run(request("Reg", "\"challenge\":\"cmVnLWNoYWxsZW5nZQ\",\"username\":\""
                + username + "\"," + policy("{\"aaid\":[\"0041#A003\"]}"))).errorCode);
    }

    @Test
    public void unsupportedProtocolVersionIsRefused() throws Exception {
        // Built by hand because request() always writes version 1.0; this header also has no
        // serverData.
        String message = "[{\"header\":{\"upv\":{\"major\":2,\"minor\":0},\"op\":\"Reg\",\"appID\":\"" + APP_ID
                + "\"},\"challenge\":\"Yw\",\"username\":\"bob\"," + policy("{\"aaid\":[\"0041#A003\"]}") + "}]";
        // The refusal comes back as an error code in a response, not as a thrown error; run would
        // turn a thrown error into a failure.
        assertEquals(FidoUAFErrorCode.UNSUPPORTED_VERSION, run(message).errorCode);
    }
}
