/*
 * Follows one key through AperioKeyService. An encrypted update page is saved, and both the
 * database row and the update event carry facility 9. A second service on the same database then
 * lists the stored key to its first subscriber and returns the right parts by facility. Finally,
 * deleting the credential's keys empties the table and reports the same identifier as removed.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An Aperio key from an encrypted update is stored, listed to listeners (also after reloading) and deleted with its credential. */
@RunWith(RobolectricTestRunner.class)
public class AperioKeyServiceTest {

    @Test
    public void encryptedKeyIsStoredListedAndDeletedWithItsCredential() throws Exception {
        SdkTestSupport sdk = new SdkTestSupport();
        ASN1EncodableVector key = new ASN1EncodableVector();
        key.add(new ASN1ObjectIdentifier("1.2.999.6.13.1"));
        // Each of parts 2 to 5 holds its own number as a one-byte value, so the getters below can
        // be traced: part 2 comes back as the credential payload and part 5 as the diversification
        // input.
        for (int part = 2; part <= 5; part++) {
            ASN1EncodableVector value = new ASN1EncodableVector();
            value.add(new ASN1ObjectIdentifier("1.2.999.6.13." + part));
            value.add(new DEROctetString(new byte[]{(byte) part}));
            key.add(new DERSequence(value));
        }
        JSONObject page = new JSONObject().put("aperioKeys", new JSONArray().put(new JSONObject()
                .put("updateType", "addOrUpdate").put("format", "aperioKeyAsn1-v1/ecies-v1").put("sourceSiteFacilityId", 9)
                .put("value", Util.encodeBase64(sdk.e2e.encryptForInternal(new DERSequence(key).getEncoded("DER"))))))
                .put("next", new JSONObject().put("href", "https://127.0.0.1/updates?page=2"));

        // Services built on the same sdk.opener share one database, which is what lets the
        // reloaded service see this save.
        AperioKeyService service = new AperioKeyService(TotpServiceTest.UPDATES, sdk.opener, sdk.e2e, sdk.credentials);
        List<AperioKeyUpdateEvent> events = new ArrayList<>();
        // The listener is attached before the save, so the event the save produces is collected
        // here.
        service.getAperioKeyUpdates().subscribe(events::add);
        try (Database db = sdk.opener.openDatabase()) {
            service.onAfterSave(sdk.credential, service.save(db, sdk.credential, new MobileCredentialUpdate(page)));
            assertEquals(9, db.getAperioKeys().get(0).sourceSiteFacilityId);
        }
        assertEquals(9, events.get(0).addedOrUpdatedKeyIdentifiers.get(0).getSourceSiteFacilityId());

        // A service started later reads the stored key back and lists it to a new listener.
        AperioKeyService reloaded = new AperioKeyService(TotpServiceTest.UPDATES, sdk.opener, sdk.e2e, sdk.credentials);
        List<AperioKeyUpdateEvent> later = new ArrayList<>();
        reloaded.getAperioKeyUpdates().subscribe(later::add);
        // later.get(0) is the listing the reloaded service gives from storage; its identifier is
        // kept to compare with the removal event.
        AperioKeyIdentifier listed = later.get(0).addedOrUpdatedKeyIdentifiers.get(0);
        assertEquals(sdk.credential.getId(), listed.getCredentialId());
        // getKeyForFacility finds the key by its source facility 9; the values 2 and 5 match the
        // parts built above.
        assertArrayEquals(new byte[]{2}, reloaded.getKeyForFacility(9).getCredentialPayload());
        assertArrayEquals(new byte[]{5}, reloaded.getKeyForFacility(9).getDiversificationInput());

        // Deleting goes through the reloaded service, and the table check below opens the database
        // anew to see the result.
        reloaded.deleteKeysForCredential(sdk.credential);
        try (Database db = sdk.opener.openDatabase()) {
            assertTrue(db.getAperioKeys().isEmpty());
        }
        // The removal arrives as the second event and must equal the identifier listed at start,
        // compared with equals.
        assertEquals(listed, later.get(1).removedKeyIdentifiers.get(0));
    }
}
