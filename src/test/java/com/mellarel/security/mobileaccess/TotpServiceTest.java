/*
 * Checks TotpService end to end. A TOTP secret is written as ASN.1, sealed with the device's E2E
 * key and delivered in a JSON update page, and saving it publishes a code for the credential's
 * facility. A new service instance then reads the secret back from the database and, with its
 * clock driven by a TestScheduler, must give the expected six-digit codes at chosen times. Finally
 * a delete update must empty the stored secrets. CREDENTIAL and UPDATES are shared with the other
 * service tests.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.mellarel.rx.Observable;
import com.mellarel.rx.schedulers.TestScheduler;
import com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A TOTP secret delivered as an end-to-end encrypted update gives the RFC 6238 (HMAC-SHA256) codes. */
@RunWith(RobolectricTestRunner.class)
public class TotpServiceTest {
    static final byte[] CREDENTIAL_ID = {4, 4, 2};
    /**
     * 32 ASCII bytes, the seed from which the expected codes below are computed.
     */
    static final byte[] RFC_6238_SHA256_SEED = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);

    static final MobileCredential CREDENTIAL = new MobileCredential() {
        // The id is the Base64 of CREDENTIAL_ID, the same bytes as the database row the test
        // writes, which ties this object to that row.
        @Override public String getId() { return Util.encodeBase64(CREDENTIAL_ID); }
        @Override public int getFacilityId() { return 7; }
        @Override public String getFacilityName() { return "Head office"; }
        @Override public URI getSessionUri() { return null; }
        @Override public boolean isRevoked() { return false; }
    };

    /**
     * Every stream here never emits and the child-service calls do nothing, so no sync or
     * revocation step runs during a test.
     */
    static final UpdatesService UPDATES = new UpdatesService() {
        @Override public Observable<Void> notifySyncRequired() { return Observable.never(); }
        @Override public Observable<Boolean> cloudConnectionErrorStateChanged() { return Observable.never(); }
        @Override public Observable<MobileCredential> mobileCredentialRevoked() { return Observable.never(); }
        @Override public boolean hasCloudConnectionError() { return false; }
        @Override public Date getLastUpdatedTime() { return null; }
        @Override public void addChildService(ChildUpdateServiceDelegate childService) { }
        @Override public void removeChildService(ChildUpdateServiceDelegate childService) { }
    };

    private static String codeAt(TotpService service, TestScheduler scheduler, long seconds) {
        // A new list for each call, so its first event is the one for this time.
        List<TotpCodeUpdateEvent> events = new ArrayList<>();
        // The clock moves before generation starts, so the code is computed for this scheduler
        // time.
        scheduler.advanceTimeTo(seconds, TimeUnit.SECONDS);
        service.getTotpCodeUpdates().subscribe(events::add);
        // The first code must be out by the time begin returns, since it is read below; stopping
        // right after keeps one call's generation from running into the next call's clock.
        service.beginTotpCodeGeneration();
        service.stopTotpCodeGeneration();
        return events.get(0).addedOrUpdatedTotpCodes.get(0).getTotpCode();
    }

    @Test
    public void encryptedSecretUpdateGivesRfc6238Codes() throws Exception {
        new SilentAuthenticatorTest().setUp();
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "mobileaccess.db");
        DatabaseOpener opener = new DatabaseOpener() {
            @Override public Database openDatabase() { return new DefaultDatabase(file); }
            @Override public File configuredPath() { return file; }
        };
        try (Database db = opener.openDatabase()) {
            // Facility 7 and its name match CREDENTIAL, and the published event's facility name is
            // checked against that name.
            db.addMobileCredential(new Database.MobileCredential(CREDENTIAL_ID, 7, "Head office", null, new Date(), false, null, false));
        }
        E2eEncryptionService e2e = new E2eEncryptionService(opener, context, UPDATES);

        // The cloud's update: SEQUENCE{scheme OID, SEQUENCE{HMAC-SHA256 OID, secret}}, ecies-v1 to this device.
        ASN1EncodableVector algorithm = new ASN1EncodableVector();
        algorithm.add(new ASN1ObjectIdentifier("1.2.999.6.12.2"));
        algorithm.add(new DEROctetString(RFC_6238_SHA256_SEED));
        ASN1EncodableVector secret = new ASN1EncodableVector();
        secret.add(new ASN1ObjectIdentifier("1.2.999.6.12.1"));
        secret.add(new DERSequence(algorithm));
        // Sealed to this device's own key, as the cloud sends such updates.
        byte[] sealed = e2e.encryptForInternal(new DERSequence(secret).getEncoded("DER"));
        JSONObject page = new JSONObject()
                .put("totpSecrets", new JSONArray().put(new JSONObject()
                        .put("updateType", "addOrUpdate").put("format", "totpSecretAsn1-v1/ecies-v1")
                        .put("value", Util.encodeBase64(sealed))))
                .put("next", new JSONObject().put("href", "https://127.0.0.1/updates?page=2"));

        TestScheduler scheduler = new TestScheduler();
        TotpService service = new TotpService(UPDATES, e2e, opener, scheduler);
        List<TotpCodeUpdateEvent> events = new ArrayList<>();
        service.getTotpCodeUpdates().subscribe(events::add);
        try (Database db = opener.openDatabase()) {
            service.onAfterSave(CREDENTIAL, service.save(db, CREDENTIAL, new MobileCredentialUpdate(page)));
        }
        assertEquals("Head office", events.get(0).addedOrUpdatedTotpCodes.get(0).getFacilityName());

        // RFC 6238 appendix B, SHA-256, last six digits; the stored secret is reloaded from the database.
        TotpService reloaded = new TotpService(UPDATES, e2e, opener, scheduler);
        assertEquals("119246", codeAt(reloaded, scheduler, 59));
        assertEquals("084774", codeAt(reloaded, scheduler, 1111111109L));
        assertEquals("062674", codeAt(reloaded, scheduler, 1111111111L));
        assertEquals("819424", codeAt(reloaded, scheduler, 1234567890L));

        // A delete update removes it.
        JSONObject delete = new JSONObject()
                .put("totpSecrets", new JSONArray().put(new JSONObject().put("updateType", "delete")))
                .put("next", new JSONObject().put("href", "https://127.0.0.1/updates?page=3"));
        try (Database db = opener.openDatabase()) {
            // Only save is called here, and the stored secrets are checked before
            // try-with-resources closes the database.
            reloaded.save(db, CREDENTIAL, new MobileCredentialUpdate(delete));
            assertTrue(db.getTotpSecrets().isEmpty());
        }
    }
}
