/*
 * Configures the SDK with no extra features on a Robolectric application that has Bluetooth LE,
 * the needed permissions, an enabled adapter and enabled location. It registers a credential
 * through a silent FIDO authenticator and gives a SimulatedReader on ReaderAir that credential's
 * public key and two actions. Each test scans until the reader-update listener reports the reader,
 * then drives one flow: listing and expiry, manual access and revocation, automatic access by
 * signal strength, a second-factor door with the app in the background, reader actions, or a raw
 * advertisement scanner. Work on other threads is awaited by stepping the main looper in
 * waitUntil.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import accessreader.SimulatedReader;

import com.mellarel.rx.Subscription;
import com.mellarel.rx.plugins.RxJavaHooks;
import com.mellarel.rx.schedulers.TestScheduler;
import com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK, as an app configures it, against a stand-in reader over Robolectric's Bluetooth: the
 * reader list, access, automatic access and reader actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // its own SDK wiring, not the one the app's start configures
public class BleReaderTest {
    /**
     * The same facility goes into the invitation and into the reader, tying the registered
     * credential to this reader.
     */
    private static final int FACILITY = 705;
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<String> mReaderList = new ArrayList<>();
    /**
     * Sent Base64-encoded in the invitation; the reader registers and later revokes the credential
     * under these same bytes.
     */
    private final byte[] mCredentialId = {9, 8, 7, 6, 5, 4, 3, 2};
    private MobileAccess mSdk;
    private ReaderAir mAir;
    private SimulatedReader mReader;
    /**
     * The last reader the update listener reported; scan() waits until it is non-null.
     */
    private ReaderAttributes mListed;
    private ActivityController<Activity> mActivity;

    @Before
    public void setUp() throws Exception {
        // SilentAuthenticatorTest's setup runs first, and the registration further down relies on
        // it.
        new SilentAuthenticatorTest().setUp();
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(mApp.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(mApp.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // No SdkFeature is enabled, so scanning and access here use only the SDK's base features.
        mSdk = MobileAccessProvider.configure(mApp, null, null, EnumSet.noneOf(SdkFeature.class),
                CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED, null);
        // setup() creates, starts and resumes the activity, putting the app in the foreground
        // until the second-factor test pauses and stops it.
        mActivity = Robolectric.buildActivity(Activity.class).setup();

        // Registration as the SDK runs it once the cloud's invitation is in: a silent
        // authenticator's key for the Head office facility, then the session link.
        final MobileCredentialService credentials = ((DefaultMobileAccess) mSdk).getMobileCredentialService();
        final JSONObject invitation = new JSONObject("{\"register\":{\"href\":\"https://127.0.0.1/register\"},"
                + "\"credentialId\":\"" + Util.encodeBase64(mCredentialId) + "\",\"facilityId\":" + FACILITY + ","
                + "\"facilityName\":\"Head office\",\"registrationRequests\":[[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},"
                + "\"op\":\"Reg\",\"appID\":\"https://ggl.example.test/facets\"},\"challenge\":\"aW52aXRl\",\"username\":\"dana\","
                + "\"policy\":{\"accepted\":[[{\"userVerification\":512}]]}}]]}");
        final AtomicReference<Object> registered = new AtomicReference<>();
        // Success and error both land in registered, so the wait ends either way; on an error, the
        // JSONObject cast below fails.
        credentials.registerCredential(new InvitationResponse(invitation), null).subscribe(registered::set, registered::set);
        waitUntil(() -> registered.get() != null);
        credentials.setSessionUriById(mCredentialId, URI.create("https://127.0.0.1/session")).subscribe();
        // The first assertion of the registration response holds the authenticator's public key,
        // which the reader needs to verify this phone.
        final String assertion = new FidoRegistrationResponse(((JSONObject) registered.get())
                .getJSONArray("registrationResponse").getJSONObject(0)).getAssertion(0).getValue();

        mAir = new ReaderAir(mApp);
        mReader = mAir.reader(ADDRESS, "Front door", FACILITY);
        // The assertion is decoded from URL-safe Base64, the UAF public key is read from inside
        // its KRD tag, and that key is turned into a P-256 key for the reader.
        mReader.register(mCredentialId, DefaultFidoServiceTest.p256(
                FidoTag.parse(Util.decodeBase64UrlSafe(assertion)).get(FidoTag.KRD).get(FidoTag.UAF_PUBLIC_KEY).getValue()));
        mReader.addAction((byte) 2, "Arm");
        mReader.addAction((byte) 40, "Gate");
        // Each entry joins update type, reader name and distance, so the tests compare whole
        // lines.
        mSdk.addReaderUpdateListener((reader, type) -> {
            mListed = reader;
            mReaderList.add(type + " " + reader.getName() + " " + reader.getReaderDistance());
        });
        mAir.startAdvertising(mReader);
    }

    /** Runs the main thread in 50 ms steps of its clock while the FIDO client works on its own thread. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 50 ms main-looper time, about 20 s on that clock, with a 5 ms real
        // sleep each round so other threads get time to run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so running out of rounds fails with
        // this message.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Reader scan() throws InterruptedException {
        // Returns the reader the listener last reported; with a single reader advertising, that is
        // the Front door reader.
        mSdk.setScanning(true);
        waitUntil(() -> mListed != null);
        return mListed;
    }

    private static String outcome(AccessResult result, ReaderConnectionError error) {
        // A connection error, when present, is reported in place of the access decision.
        return error != null ? error.stringValue() : result.getAccessDecision().stringValue();
    }

    private String requestAccess(Reader reader) throws InterruptedException {
        final AtomicReference<String> outcome = new AtomicReference<>();
        mSdk.requestAccess(reader, new AccessListener() {
            @Override
            public void onAccessStarted(Reader r) {
            }

            @Override
            public void onAccessCompleted(Reader r, AccessResult result, ReaderConnectionError error) {
                outcome.set(outcome(result, error));
            }
        });
        waitUntil(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void scannedReaderIsListedWithNameAndDistanceUntilFiveSecondsAfterItFallsSilent() throws Exception {
        scan();
        assertEquals("ATTRIBUTES_CHANGED Front door NEAR", mReaderList.get(0));

        mAir.stopAdvertising(mReader);
        mReaderList.clear();
        // The SDK dates its readers by the wall clock: both clocks run together here.
        final long stopped = System.currentTimeMillis();
        // The loop gives up after 12 s, which leaves room around the expected removal after about
        // five seconds.
        while (mReaderList.isEmpty() && System.currentTimeMillis() - stopped < 12_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        final long silentFor = System.currentTimeMillis() - stopped;
        // The 4.9 s to 9 s window allows for the 100 ms steps and thread timing around the
        // five-second silence.
        assertTrue(String.valueOf(silentFor), silentFor >= 4_900 && silentFor < 9_000);
        // Exactly one update follows the silence: the reader is reported unavailable, still
        // carrying its last name and distance.
        assertEquals(List.of("READER_UNAVAILABLE Front door NEAR"), mReaderList);
    }

    @Test
    public void accessIsGrantedToTheRegisteredCredentialAndDeniedOnceTheReaderRevokesIt() throws Exception {
        final Reader reader = scan();
        assertEquals("granted", requestAccess(reader));

        mReader.revoke(mCredentialId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The phone sees deniedAuth while the reader records plain denied, as the next assert
        // shows from the reader's side.
        assertEquals("deniedAuth", requestAccess(reader));
        assertEquals(List.of("granted", "denied"), mReader.getDecisions());
    }

    @Test
    public void automaticAccessConnectsOnlyOnceTheReaderIsWithinItsAutoConnectRange() throws Exception {
        final List<String> outcomes = new ArrayList<>();
        mSdk.setAutomaticAccessEnabled(true);
        mSdk.addAutomaticAccessListener(new AutomaticAccessListener() {
            @Override
            public void onAccessStarted(Reader reader) {
            }

            @Override
            public void onAccessCompleted(Reader reader, AccessResult result, ReaderConnectionError error) {
                outcomes.add(reader.getName() + " " + outcome(result, error));
            }

            @Override
            public void onReturnToReaderRequired(Reader reader) {
            }

            @Override
            public void onReturnedToReader(Reader reader) {
            }
        });
        // Path loss 12 - (-50) = 62 dB: beyond the reader's 45 dB.
        mReader.setRssi(-50);
        // At -50 the reader is still listed by the scan, just not close enough to start an
        // automatic access.
        scan();
        // Two seconds of looper time with the reader out of range must bring no automatic attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(), outcomes);

        // At -30 the loss is 12 - (-30) = 42 dB, inside the 45 dB range, so an automatic access
        // now starts.
        mReader.setRssi(-30);
        waitUntil(() -> !outcomes.isEmpty());
        assertEquals("Front door granted", outcomes.get(0));
    }

    @Test
    public void aManualRequestIsAnsweredWhenTheUnlockForASecondFactorReaderIsNotGiven() throws Exception {
        final TestScheduler time = new TestScheduler();
        // The computation scheduler is replaced by a TestScheduler so the 10 s below pass at once;
        // resetting in finally gives later tests the usual scheduler again.
        RxJavaHooks.setOnComputationScheduler(scheduler -> time);
        try {
            mReader.advertiseAsDoorWithSecondFactor();
            final Reader reader = scan();
            // Out of the app the second factor needs a notification first.
            mActivity.pause().stop();
            final AtomicReference<String> outcome = new AtomicReference<>();
            mSdk.requestAccess(reader, new AccessListener() {
                @Override
                public void onAccessStarted(Reader r) {
                }

                @Override
                public void onAccessCompleted(Reader r, AccessResult result, ReaderConnectionError error) {
                    outcome.set(outcome(result, error));
                }
            });
            // Ten seconds on the replaced scheduler let the wait for the unlock run out, and the
            // request is then answered with unlockRequired.
            time.advanceTimeBy(10, TimeUnit.SECONDS);
            waitUntil(() -> outcome.get() != null);
            assertEquals("unlockRequired", outcome.get());
        } finally {
            RxJavaHooks.reset();
        }
    }

    @Test
    public void readerActionsAreListedAndOneIsPerformed() throws Exception {
        final Reader reader = scan();
        final AtomicReference<List<ReaderAction>> actions = new AtomicReference<>();
        // The callback ignores the error, so a failed enumeration leaves actions null and ends in
        // the timeout.
        mSdk.enumerateReaderActions(reader, (r, readerActions, error) -> actions.set(readerActions));
        waitUntil(() -> actions.get() != null);
        // toString gives each action's name and code, in the order the reader added them.
        assertEquals("[Arm (2), Gate (40)]", actions.get().toString());
        assertEquals(ReaderActionType.ARM, actions.get().get(0).getType());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final AtomicReference<Object> done = new AtomicReference<>();
        // done holds the error on failure or the performed action on success; the assert below
        // needs the same action back.
        mSdk.requestReaderAction(reader, actions.get().get(1), (r, action, error) -> done.set(error != null ? error : action));
        waitUntil(() -> done.get() != null);
        assertEquals(actions.get().get(1), done.get());
        // The reader records each performed code; only 40, the Gate action, must appear.
        assertEquals(List.of((byte) 40), mReader.getPerformedActions());
    }

    @Test
    public void aListenersScanStopsWhenItsSubscriptionIsUnsubscribed() throws Exception {
        final List<String> heard = new ArrayList<>();
        // This scanner is separate from setScanning: it reports raw advertisements to one listener
        // for as long as its subscription lasts.
        final Subscription scan = mSdk.newBluetoothAdvertisementScanner().scan(BluetoothScanMode.BACKGROUND_LOW_LATENCY,
                new BluetoothAdvertisementListener() {
                    @Override
                    public void onBluetoothAdvertisement(BluetoothAdvertisement advertisement) {
                        heard.add(advertisement.getPeripheral().getDevice().getAddress());
                    }

                    @Override
                    public void onBluetoothAdvertisementError(Throwable error) {
                        heard.add(error.toString());
                    }
                });
        waitUntil(() -> !heard.isEmpty());
        assertEquals(ADDRESS, heard.get(0));

        scan.unsubscribe();
        heard.clear();
        // One second of looper time after unsubscribing must bring neither advertisements nor
        // errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(), heard);
    }
}
