/*
 * Builds the shared setup for the service tests, in a fixed order. A credential row is written
 * first and then read back through the credential service. Next an EC P-256 key pair is made and
 * its public point given to the E2E service as that credential's site key. The cloud session it
 * hands out answers every post with 204 and records the body in posted, fails every get and
 * delete, and recreates itself.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import com.mellarel.rx.Observable;
import com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest;
import java.io.File;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A database with one credential, its E2E keys, and a cloud session that records what is posted. */
class SdkTestSupport {
    final Context context = RuntimeEnvironment.getApplication();
    final File file = new File(context.getFilesDir(), "mobileaccess.db");
    final DatabaseOpener opener = new DatabaseOpener() {
        @Override public Database openDatabase() { return new DefaultDatabase(file); }
        @Override public File configuredPath() { return file; }
    };
    final byte[] id = {1, 1, 2, 3};
    final DefaultMobileCredentialService credentials;
    final MobileCredential credential;
    final E2eEncryptionService e2e;
    final List<JSONObject> posted = new ArrayList<>();
    final CloudSessionFactory sessions;
    final KeyPair siteKeyPair;

    SdkTestSupport() throws Exception {
        // Runs that test's setUp before this class touches the database or any keys.
        new SilentAuthenticatorTest().setUp();
        try (Database db = opener.openDatabase()) {
            db.addMobileCredential(new Database.MobileCredential(id, 5, "Site", "https://127.0.0.1/s", new Date(), false, null, false));
        }
        // The lookup comes after the row above is written and the database has been closed by
        // try-with-resources.
        credentials = new DefaultMobileCredentialService(null, opener);
        credential = credentials.getMobileCredential(id);
        e2e = new E2eEncryptionService(opener, context, TotpServiceTest.UPDATES);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        siteKeyPair = generator.generateKeyPair();
        ECPublicKey site = (ECPublicKey) siteKeyPair.getPublic();
        // Uncompressed point encoding: the 0x04 marker, then X and Y as 32-byte big-endian fields,
        // 1 + 32 + 32 = 65 bytes.
        byte[] siteKey = new byte[65];
        siteKey[0] = 4;
        copy(site.getW().getAffineX().toByteArray(), siteKey, 1);
        copy(site.getW().getAffineY().toByteArray(), siteKey, 33);
        e2e.setSitePublicKey(credential.getId(), siteKey);

        MobileCredentialSession entrypoint = new MobileCredentialSession(new JSONObject()
                .put("delete", new JSONObject().put("href", "https://127.0.0.1/c"))
                .put("updates", new JSONObject().put("href", "https://127.0.0.1/u"))
                .put("e2e", new JSONObject().put("updates", new JSONObject().put("href", "https://127.0.0.1/e2e"))));
        CloudSession session = new CloudSession() {
            @Override public MobileCredential getMobileCredential() { return credential; }
            @Override public MobileCredentialSession getEntrypoint() { return entrypoint; }
            // Any GET or DELETE fails with an AssertionError, so a flow that needs one cannot pass
            // unnoticed.
            @Override public Observable<JsonHttpResponse> get(URI uri) { return Observable.error(new AssertionError()); }
            @Override public Observable<JsonHttpResponse> post(URI uri, JSONObject body) {
                // Guarded because the test polls this list while posts can be made from another
                // thread.
                synchronized (posted) {
                    posted.add(body);
                }
                return Observable.just(new JsonHttpResponse(uri, 204, null, null));
            }
            @Override public Observable<JsonHttpResponse> delete(URI uri) { return Observable.error(new AssertionError()); }
            @Override public Observable<CloudSession> recreate() { return Observable.just(this); }
        };
        sessions = new CloudSessionFactory() {
            @Override public Observable<CloudSession> create(MobileCredential c) { return Observable.just(session); }
            @Override public Observable<CloudSession> onSessionCreated() { return Observable.never(); }
        };
    }

    private static void copy(byte[] twosComplement, byte[] into, int offset) {
        // BigInteger.toByteArray gives a minimal two's-complement array: 33 bytes when the top bit
        // is set, since a zero sign byte leads, or fewer than 32 when high bytes are zero. Only
        // the last 32 bytes are taken, right-aligned in the slot. A 33-byte array is copied from
        // index 1, and a 31-byte array lands at offset + 1, leaving one zero byte in front.
        int length = Math.min(32, twosComplement.length);
        System.arraycopy(twosComplement, twosComplement.length - length, into, offset + 32 - length, length);
    }
}
