package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.mellarel.rx.Observable;
import com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest;
import java.io.File;
import java.net.URI;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audit trails are queued encrypted for the site and sent to the cloud in batches of 100. */
@RunWith(RobolectricTestRunner.class)
public class E2eUpdatesServiceTest {

    @Test
    public void queuedUpdatesAreSentInBatchesOf100() throws Exception {
        new SilentAuthenticatorTest().setUp();
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "mobileaccess.db");
        DatabaseOpener opener = new DatabaseOpener() {
            @Override public Database openDatabase() { return new DefaultDatabase(file); }
            @Override public File configuredPath() { return file; }
        };
        byte[] id = {1, 1, 2, 3};
        try (Database db = opener.openDatabase()) {
            db.addMobileCredential(new Database.MobileCredential(id, 5, "Site", "https://127.0.0.1/s", new Date(), false, null, false));
        }
        MobileCredentialService credentials = new DefaultMobileCredentialService(null, opener);
        MobileCredential credential = credentials.getMobileCredential(id);
        E2eEncryptionService e2e = new E2eEncryptionService(opener, context, TotpServiceTest.UPDATES);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        java.security.interfaces.ECPublicKey site = (java.security.interfaces.ECPublicKey) generator.generateKeyPair().getPublic();
        byte[] siteKey = new byte[65];
        siteKey[0] = 4;
        byte[] x = site.getW().getAffineX().toByteArray(), y = site.getW().getAffineY().toByteArray();
        System.arraycopy(x, Math.max(0, x.length - 32), siteKey, 1 + 32 - Math.min(32, x.length), Math.min(32, x.length));
        System.arraycopy(y, Math.max(0, y.length - 32), siteKey, 33 + 32 - Math.min(32, y.length), Math.min(32, y.length));
        e2e.setSitePublicKey(credential.getId(), siteKey);

        List<JSONObject> posted = new ArrayList<>();
        MobileCredentialSession entrypoint = new MobileCredentialSession(new JSONObject()
                .put("delete", new JSONObject().put("href", "https://127.0.0.1/c"))
                .put("updates", new JSONObject().put("href", "https://127.0.0.1/u"))
                .put("e2e", new JSONObject().put("updates", new JSONObject().put("href", "https://127.0.0.1/e2e"))));
        CloudSession session = new CloudSession() {
            @Override public MobileCredential getMobileCredential() { return credential; }
            @Override public MobileCredentialSession getEntrypoint() { return entrypoint; }
            @Override public Observable<JsonHttpResponse> post(URI uri, JSONObject body) {
                posted.add(body);
                return Observable.just(new JsonHttpResponse(uri, 204, null, null));
            }
            @Override public Observable<JsonHttpResponse> get(URI uri) { return Observable.error(new AssertionError()); }
            @Override public Observable<JsonHttpResponse> delete(URI uri) { return Observable.error(new AssertionError()); }
            @Override public Observable<CloudSession> recreate() { return Observable.just(this); }
        };
        CloudSessionFactory sessions = new CloudSessionFactory() {
            @Override public Observable<CloudSession> create(MobileCredential c) { return Observable.just(session); }
            @Override public Observable<CloudSession> onSessionCreated() { return Observable.never(); }
        };
        E2eUpdatesService service = new E2eUpdatesService(TotpServiceTest.UPDATES, opener, e2e, sessions, credentials);

        List<E2eUpdate> trail = new ArrayList<>();
        for (int i = 0; i < 250; i++) {
            trail.add(new E2eUpdate(E2eUpdateType.SaltoAuditTrail, "event-" + i));
        }
        service.queueUpdates(credential.getId(), trail);
        try (Database db = opener.openDatabase()) {
            assertEquals(250, db.getE2eUpdatesCount(id));
        }

        AtomicBoolean done = new AtomicBoolean();
        service.sendUpdates(credential.getId()).subscribe(v -> { }, e -> done.set(true), () -> done.set(true));
        for (int i = 0; i < 2000 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(3, posted.size());
        assertEquals(100, posted.get(0).getJSONArray("updates").length());
        assertEquals(50, posted.get(2).getJSONArray("updates").length());
        JSONObject first = posted.get(0).getJSONArray("updates").getJSONObject(0);
        assertEquals("SaltoAuditTrail", first.getString("updateType"));
        // ecies-v1 to the site: version, ephemeral key, nonce, "event-0" and the tag.
        byte[] data = Util.decodeBase64(first.getString("data"));
        assertEquals(1, data[0]);
        assertEquals(1 + 65 + 12 + "event-0".length() + 16, data.length);
        try (Database db = opener.openDatabase()) {
            assertEquals(0, db.getE2eUpdatesCount(id));
        }
    }
}
