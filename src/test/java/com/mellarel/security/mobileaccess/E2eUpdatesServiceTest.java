/*
 * Checks that audit-trail updates queued for a credential are stored in the database, posted to
 * the cloud in batches of at most 100, and removed once sent. SdkTestSupport supplies the database
 * opener, the credential and its id, the list of bodies the cloud received, and the site key pair
 * that decrypts an update's data. The test queues 250 updates, starts the send, and pumps the main
 * looper until the send completes or fails.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import accesscloud.AccessCloudStandIn;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audit trails are queued encrypted for the site and sent to the cloud in batches of 100. */
@RunWith(RobolectricTestRunner.class)
public class E2eUpdatesServiceTest {

    @Test
    public void queuedUpdatesAreSentInBatchesOf100() throws Exception {
        SdkTestSupport sdk = new SdkTestSupport();
        DatabaseOpener opener = sdk.opener;
        byte[] id = sdk.id;
        MobileCredential credential = sdk.credential;
        List<JSONObject> posted = sdk.posted;
        // The service is built from the shared support objects, so the queued rows and the posted
        // bodies can both be inspected afterwards.
        E2eUpdatesService service = new E2eUpdatesService(TotpServiceTest.UPDATES, opener, sdk.e2e, sdk.sessions, sdk.credentials);

        List<E2eUpdate> trail = new ArrayList<>();
        // 250 updates give batches of 100, 100 and 50.
        for (int i = 0; i < 250; i++) {
            trail.add(new E2eUpdate(E2eUpdateType.SaltoAuditTrail, "event-" + i));
        }
        service.queueUpdates(credential.getId(), trail);
        try (Database db = opener.openDatabase()) {
            assertEquals(250, db.getE2eUpdatesCount(id));
        }

        AtomicBoolean done = new AtomicBoolean();
        // Both the error and the completion set done, so a failed send ends the wait and then
        // shows up in the assertions below.
        service.sendUpdates(credential.getId()).subscribe(v -> { }, e -> done.set(true), () -> done.set(true));
        // At most 2000 rounds of draining the looper and sleeping 5 ms, about 10 seconds of real
        // time.
        for (int i = 0; i < 2000 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(3, posted.size());
        assertEquals(100, posted.get(0).getJSONArray("updates").length());
        assertEquals(50, posted.get(2).getJSONArray("updates").length());
        JSONObject first = posted.get(0).getJSONArray("updates").getJSONObject(0);
        assertEquals("SaltoAuditTrail", first.getString("updateType"));
        // Encrypted for the site: the site's key gives "event-0" back.
        byte[] data = Util.decodeBase64(first.getString("data"));
        // The data field is Base64 text; decoding it and decrypting with the site's key pair must
        // give the first event's text back.
        assertEquals("event-0", new String(AccessCloudStandIn.decryptForSite(sdk.siteKeyPair, data), StandardCharsets.UTF_8));
        try (Database db = opener.openDatabase()) {
            // Sending deletes the queued rows, so none are left for this credential.
            assertEquals(0, db.getE2eUpdatesCount(id));
        }
    }
}
