/*
 * Writes rows through one DefaultDatabase, closes it, and opens a second instance on the same
 * file, so every read reflects what was persisted. It then checks lookups by facility number and
 * the default registration count. It also checks oldest-first paging of queued updates, deletion
 * by row id, and deletion per credential. All rows hang off one credential ID.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every table's rows come back after the database file is closed and opened again. */
@RunWith(RobolectricTestRunner.class)
public class DefaultDatabaseTest {
    static final byte[] CRED = {9, 8, 7, 6};
    /**
     * A fixed server UUID so the Salto key's identity can be compared after reopening.
     */
    static final UUID SALTO_SERVER = UUID.fromString("00000000-0000-0000-0000-00000000abcd");

    @Test
    public void rowsSurviveReopening() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdk/mobileaccess.db");
        // A fixed instant, because Date.equals compares milliseconds, so a timestamp round trip
        // must keep them exactly.
        Date when = new Date(1_700_000_000_000L);
        long notificationId;
        try (Database db = new DefaultDatabase(file)) {
            db.addMobileCredential(new Database.MobileCredential(CRED, 42, "Head office", "https://127.0.0.1/s/1", when, true, "{}", false));
            db.addFidoCredential(new Database.FidoCredential(CRED, "https://127.0.0.1/app", "0041#A003".getBytes(), new byte[]{1}));
            db.addRegistration("facet", "0041#A003", "https://127.0.0.1/app", "kid", "handle");
            // Overwrites the count for this AAID, and the reopened database must return the new
            // value.
            db.setRegistrationCount("0041#A003", "packet-2");
            db.addTotpSecret(new Database.TotpSecret(CRED, new byte[]{5, 5}));
            db.addSaltoKey(new Database.SaltoKey(CRED, SALTO_SERVER, "Door", "c2FsdG8=", when, null, 42));
            db.addAperioKey(new Database.AperioKey(CRED, 42, new byte[]{3}));
            // The id comes from the returned row rather than the 0L passed in.
            notificationId = db.addNotification(new Database.BroadcastNotification(0L, CRED, "Hello", "Body", when, NotificationStatus.UNREAD)).id;
            db.setNotificationStatus(notificationId, NotificationStatus.READ);
            // Queues three updates with data 0, 1 and 2 in that order.
            for (int i = 0; i < 3; i++) {
                db.addE2eUpdate(CRED, E2eUpdateType.SaltoAuditTrail, new byte[]{(byte) i});
            }
        }

        try (Database db = new DefaultDatabase(file)) {
            Database.MobileCredential credential = db.getMobileCredential(CRED);
            assertEquals("Head office", credential.name);
            assertEquals(when, credential.registeredOn);
            assertTrue(credential.isSecondFactor);
            // Lookup is by facility number: 42 finds CRED, and 43 has no credential, so it gives
            // null.
            assertArrayEquals(CRED, db.findMobileCredentialToUse(42));
            assertNull(db.findMobileCredentialToUse(43));
            assertEquals("https://127.0.0.1/app", db.getFidoCredentials(CRED).get(0).appId);
            // The int overload finds FIDO credentials through the facility of their mobile
            // credential.
            assertEquals(1, db.getFidoCredentials(42).size());
            assertEquals("handle", db.getRegistrations("facet", "0041#A003")[0].getKeyHandles().iterator().next().getKeyHandlePacket());
            assertEquals("packet-2", db.getRegistrationCount("0041#A003"));
            // An AAID with no stored count reads as "1".
            assertEquals("1", db.getRegistrationCount("0041#A006"));
            assertArrayEquals(new byte[]{5, 5}, db.getTotpSecrets().get(0).value);
            assertEquals(SALTO_SERVER, db.getSaltoKeys().get(0).saltoServerId);
            assertEquals(42, db.getAperioKeys().get(0).sourceSiteFacilityId);
            assertEquals(NotificationStatus.READ, db.getNotifications().get(0).status);
            assertEquals(3, db.getE2eUpdatesCount(CRED));
            // Asking for 2 of the 3 returns the oldest two, the first holding {0}.
            List<Database.E2eUpdate> oldest = db.getE2eUpdates(CRED, E2eUpdateType.SaltoAuditTrail, 2);
            assertArrayEquals(new byte[]{0}, oldest.get(0).data);
            db.deleteE2eUpdates(Arrays.asList(oldest.get(0).id, oldest.get(1).id));
            // Deleting two ids leaves one update of that type.
            assertEquals(1, db.getE2eUpdatesCount(CRED, E2eUpdateType.SaltoAuditTrail));

            db.deleteSaltoKeysForCredential(CRED);
            db.deleteAperioKeyForCredential(CRED);
            db.deleteTotpSecret(CRED);
            db.deleteFidoCredential(CRED);
            assertTrue(db.getSaltoKeys().isEmpty() && db.getAperioKeys().isEmpty() && db.getTotpSecrets().isEmpty());
            // Removing the only FIDO credential leaves none.
            assertTrue(!db.containsFidoCredentials());
        }
    }
}
