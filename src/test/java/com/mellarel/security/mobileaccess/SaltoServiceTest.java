/*
 * Runs a Salto key through its whole life on the shared test database. keyUpdate seals an ASN.1
 * key description with the device's end-to-end key and wraps it in a JSON update; save and
 * onAfterSave store it and publish an update event. startOpeningSaltoDoor tries the lock and
 * reports through a listener, and the audit trail then appears among the session's posted bodies.
 * The cancelled key must be gone from the database after it is presented, and
 * deleteKeysForCredential must empty the store.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Salto keys from encrypted updates open the stand-in lock; the audit trail goes to the cloud; a cancelled key is dropped. */
@RunWith(RobolectricTestRunner.class)
public class SaltoServiceTest {
    static final UUID OPENS = UUID.fromString("5a170000-0000-0000-0000-000000000001");
    static final UUID CANCELLED = UUID.fromString("5a170000-0000-0000-0000-000000000002");

    /**
     * Wraps the items, in the order given, in one DER SEQUENCE.
     */
    private static DERSequence sequence(ASN1Encodable... items) {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (ASN1Encodable item : items) {
            vector.add(item);
        }
        return new DERSequence(vector);
    }

    private static JSONObject keyUpdate(SdkTestSupport sdk, UUID server, String name, String digitalKeyHex) throws Exception {
        // The hex text of the digital key is stored as its UTF-8 characters, not as the bytes it
        // spells.
        byte[] der = sequence(new ASN1ObjectIdentifier("1.2.999.6.8.1"),
                sequence(new ASN1ObjectIdentifier("1.2.999.6.8.2"), new DEROctetString(digitalKeyHex.getBytes(StandardCharsets.UTF_8))),
                sequence(new ASN1ObjectIdentifier("1.2.999.6.8.3"), new DEROctetString(name.getBytes(StandardCharsets.UTF_8))))
                .getEncoded("DER");
        // Facility 5 matches the facility of the credential row that SdkTestSupport writes.
        return new JSONObject().put("saltoServerId", server.toString()).put("updateType", "addOrUpdate")
                .put("format", "saltoAsn1-v1/ecies-v1").put("sourceSiteFacilityId", 5)
                .put("value", Util.encodeBase64(sdk.e2e.encryptForInternal(der)));
    }

    @Test
    public void keysOpenTheLockAndCancelledKeysAreDropped() throws Exception {
        SdkTestSupport sdk = new SdkTestSupport();
        E2eUpdatesService e2eUpdates = new E2eUpdatesService(TotpServiceTest.UPDATES, sdk.opener, sdk.e2e, sdk.sessions, sdk.credentials);
        SaltoService salto = new SaltoService(TotpServiceTest.UPDATES, sdk.opener, sdk.e2e, e2eUpdates, sdk.context);
        List<SaltoKeyUpdateEvent> events = new ArrayList<>();
        salto.getSaltoKeyUpdates().subscribe(events::add);

        // Tag 02 is an ordinary tag; tag 01 = 01 marks the key cancelled at the lock.
        JSONObject page = new JSONObject()
                .put("saltoKeys", new JSONArray()
                        .put(keyUpdate(sdk, OPENS, "Front door", "020102AABB"))
                        .put(keyUpdate(sdk, CANCELLED, "Old door", "01800101")))
                .put("next", new JSONObject().put("href", "https://127.0.0.1/updates?page=2"));
        try (Database db = sdk.opener.openDatabase()) {
            // save writes through the open database, and onAfterSave then receives its result; the
            // event is read only after both have run.
            salto.onAfterSave(sdk.credential, salto.save(db, sdk.credential, new MobileCredentialUpdate(page)));
        }
        List<SaltoKeyIdentifier> keys = events.get(events.size() - 1).addedOrUpdatedSaltoKeyIdentifiers;
        // Both entries of the page are reported, the cancelled one too; it is dropped only after
        // the lock has been tried.
        assertEquals(2, keys.size());
        assertEquals("Front door", keys.get(0).getName());

        // An identifier the app rebuilt (an equal, not the same, server id) finds its key.
        List<Object> results = new ArrayList<>();
        SaltoAccessListener listener = new SaltoAccessListener() {
            @Override public void onPeripheralFound() { }
            @Override public void onSaltoAccessCompleted(SaltoAccessResult result, SaltoError error) {
                // Results and errors share one list, so a failed open shows up as a SaltoError and
                // makes the cast below fail.
                results.add(result != null ? result : error);
            }
        };
        SaltoKeyIdentifier copy = new SaltoKeyIdentifier(keys.get(0).getCredentialId(), UUID.fromString(OPENS.toString()),
                "Front door", null, null, 5);
        salto.startOpeningSaltoDoor(copy, listener, new SaltoOpeningParams(SaltoOpeningMode.STANDARD_MODE));
        // Read straight after the call, so the listener must have been called before
        // startOpeningSaltoDoor returned.
        SaltoAccessResult opened = (SaltoAccessResult) results.get(0);
        assertEquals(SaltoAccessDecision.AUTH_SUCCESS_ACCESS_GRANTED, opened.getSaltoAccessDecision());
        // The audit trail is posted later, so the looper is idled and the thread slept up to 400
        // times, about two seconds, until the first body arrives.
        for (int i = 0; i < 400 && sdk.posted.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("SaltoAuditTrail", sdk.posted.get(0).getJSONArray("updates").getJSONObject(0).getString("updateType"));

        salto.startOpeningSaltoDoor(keys.get(1), listener, new SaltoOpeningParams(SaltoOpeningMode.STANDARD_MODE));
        assertEquals(SaltoAccessDecision.AUTH_SUCCESS_CANCELLED_KEY, ((SaltoAccessResult) results.get(1)).getSaltoAccessDecision());
        try (Database db = sdk.opener.openDatabase()) {
            // After the cancelled key has been presented, only the key that opened is still
            // stored.
            assertEquals(1, db.getSaltoKeys().size());
            assertEquals(OPENS, db.getSaltoKeys().get(0).saltoServerId);
        }

        // Deleting the credential's keys empties the store and tells the listener.
        salto.deleteKeysForCredential(sdk.credential);
        try (Database db = sdk.opener.openDatabase()) {
            assertTrue(db.getSaltoKeys().isEmpty());
        }
        // The removal event names the key by its server id, so OPENS identifies it.
        assertEquals(OPENS, events.get(events.size() - 1).removedSaltoKeyIdentifiers.get(0).getSaltoServerId());
    }
}
