/*
 * Runs a whole credential read between AperioAuthenticationProcess and an AperioLockRadio, with
 * every message cut into 20-byte fragments and carried through the main looper's Handler. Each
 * test first stores one key for facility 5 through AperioKeyService from an encrypted update page.
 * It then wires a LockLink to a lock, subscribes to authenticate() and tells the lock it is
 * connected. Idling the main looper runs the exchange to its end. The outcome is the first value
 * or error the process emits, and the lock's own state shows what it read or whether it rejected.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import aperiolock.AperioLockRadio;
import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An Aperio lock reads the credential from the phone's simulated card over the Aperio BLE framing. */
@RunWith(RobolectricTestRunner.class)
public class AperioAuthenticationProcessTest {
    private static final byte[] SITE_KEY = Util.hexStringToByteArray("000102030405060708090A0B0C0D0E0F");
    private static final byte[] PAYLOAD = "card 0047-1147".getBytes();

    /** The SDK's end of the lock's BLE link, framed as AperioBluetoothConnection frames it. */
    private static final class LockLink implements GenericConnection {
        /**
         * Both directions post onto the main looper, so nothing moves until the test idles it and
         * every fragment runs on one thread in posting order.
         */
        final Handler air = new Handler(Looper.getMainLooper());
        /**
         * Fragments from the lock are reassembled here and surface through data(), the stream the
         * process reads.
         */
        final AperioBleDefragmenter defragmenter = AperioBleDefragmenter.create(20);
        final AperioBleFragmenter fragmenter = new AperioBleFragmenter(20);
        AperioLockRadio lock;
        boolean closed;

        void fromLock(byte[] fragment) {
            air.post(() -> defragmenter.enqueueFragment(fragment));
        }

        @Override public String getDeviceId() { return "aperio"; }
        @Override public AssociatedConnectionData getAssociatedConnectionData() { return null; }
        /**
         * A fresh subject that no code keeps a reference to, so the process never sees a state
         * change, only data.
         */
        @Override public Observable<State> getStateChanges() { return PublishSubject.create(); }
        @Override public Observable<byte[]> data() { return defragmenter.getData(); }
        /**
         * transaction asserts this flag, so the process must close the link on every outcome the
         * tests check: read, denied or credential not found.
         */
        @Override public void close() { closed = true; }

        @Override
        public void send(byte[] data) {
            // Outgoing data is split into 20-byte frames first, and each frame reaches the lock as
            // its own posted task.
            for (byte[] fragment : fragmenter.getFragmentedFrames(data)) {
                air.post(() -> lock.onFragment(fragment));
            }
        }
    }

    private static DERSequence sequence(ASN1Encodable... items) {
        return new DERSequence(items);
    }

    private static DERSequence part(String oid, byte[] value) {
        return sequence(new ASN1ObjectIdentifier(oid), new DEROctetString(value));
    }

    /** Runs one transaction between the SDK, holding the site's key, and a lock; its result or error. */
    private static Object transaction(int lockFacility, byte[] lockKey, AperioLockRadio[] lock) throws Exception {
        SdkTestSupport sdk = new SdkTestSupport();
        AperioKeyService keys = new AperioKeyService(TotpServiceTest.UPDATES, sdk.opener, sdk.e2e, sdk.credentials);
        // The key is a DER sequence: a leading OID, then four OID/octet-string parts holding the
        // payload, the site key, a one-byte value and a diversification input, the same part order
        // AperioKeyServiceTest checks.
        byte[] der = sequence(new ASN1ObjectIdentifier("1.2.999.6.13.1"),
                part("1.2.999.6.13.2", PAYLOAD), part("1.2.999.6.13.3", SITE_KEY),
                part("1.2.999.6.13.4", new byte[]{1}), part("1.2.999.6.13.5", Util.hexStringToByteArray("04A1B2C3D4E5F6")))
                .getEncoded("DER");
        // The update page names facility 5 as the key's source and carries the DER encrypted with
        // sdk.e2e and then Base64-encoded.
        JSONObject page = new JSONObject().put("aperioKeys", new JSONArray().put(new JSONObject()
                .put("updateType", "addOrUpdate").put("format", "aperioKeyAsn1-v1/ecies-v1").put("sourceSiteFacilityId", 5)
                .put("value", Util.encodeBase64(sdk.e2e.encryptForInternal(der)))))
                .put("next", new JSONObject().put("href", "https://127.0.0.1/updates?page=2"));
        try (Database db = sdk.opener.openDatabase()) {
            // The page is saved inside an open database, and save's result goes straight to
            // onAfterSave, the same sequence AperioKeyServiceTest uses.
            keys.onAfterSave(sdk.credential, keys.save(db, sdk.credential, new MobileCredentialUpdate(page)));
        }

        LockLink link = new LockLink();
        // The lock replies through link::fromLock, and lock[0] lets the caller inspect the lock
        // after the outcome has been returned.
        lock[0] = link.lock = new AperioLockRadio(lockFacility, lockKey, link::fromLock);
        VendorAuthenticationProcessOptions options = new VendorAuthenticationProcessOptions();
        AperioAuthenticationProcessOptions.addAperioKeyService(options, keys);
        AperioAuthenticationProcessOptions.addTransport(options, new IsoWrappedDesfireTransport());
        List<Object> outcome = new ArrayList<>();
        // onNext and onError both add to the same list, so outcome.get(0) is either a result
        // object or an exception.
        new AperioAuthenticationProcess(sdk.context, link, options).authenticate().subscribe(outcome::add, outcome::add);
        // The process is already subscribed when the lock is told it is connected.
        link.lock.connected();
        // Idling also runs tasks posted while idling, so fragments keep flowing both ways until
        // the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(link.closed);
        return outcome.get(0);
    }

    private static AccessDecision decision(Object outcome) {
        // Only an AuthenticationResult.AccessDecision carries a decision; any other outcome fails
        // this cast.
        return ((AuthenticationResult.AccessDecision) outcome).accessResult.getAccessDecision();
    }

    @Test
    public void lockWithTheSiteKeyReadsTheCredential() throws Exception {
        AperioLockRadio[] lock = new AperioLockRadio[1];
        // The lock does not tell the phone its decision: the transaction ends with UNKNOWN.
        assertEquals(AccessDecision.UNKNOWN, decision(transaction(5, SITE_KEY, lock)));
        // The lock keeps what it read, which shows the payload part of the stored key reached it
        // intact.
        assertArrayEquals(PAYLOAD, lock[0].getLock().getCredentialPayload());
    }

    @Test
    public void lockWithAnotherKeyFailsToAuthenticateAndRejects() throws Exception {
        AperioLockRadio[] lock = new AperioLockRadio[1];
        byte[] otherKey = SITE_KEY.clone();
        // Flipping the lowest bit of the last byte keeps facility 5 unchanged, so the key is still
        // found but the keys no longer match.
        otherKey[15] ^= 1;
        assertEquals(AccessDecision.DENIED_AUTH, decision(transaction(5, otherKey, lock)));
        assertTrue(lock[0].getLock().isRejected());
    }

    @Test
    public void lockOfAnotherFacilityFindsNoCredential() throws Exception {
        // Only facility 5 was stored, so a facility-6 lock has no key to match.
        Object outcome = transaction(6, SITE_KEY, new AperioLockRadio[1]);
        assertTrue(outcome instanceof AperioAuthenticationException.CredentialNotFound);
    }
}
