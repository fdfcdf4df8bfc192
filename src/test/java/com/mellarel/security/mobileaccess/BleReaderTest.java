package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;

import accessreader.SimulatedReader;

import com.mellarel.rx.Observable;
import com.mellarel.rx.plugins.RxJavaHooks;
import com.mellarel.rx.schedulers.TestScheduler;
import com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest;
import com.mellarel.security.fidoauthenticators.TitleAndDescription;

import java.io.File;
import java.lang.reflect.Proxy;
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
 * The connection manager, wired as the SDK wires it, against a stand-in reader over Robolectric's
 * Bluetooth: the reader list, access, automatic access and reader actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // its own SDK wiring, not the one the app's start configures
public class BleReaderTest {
    private static final int FACILITY = 705;
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<String> mReaderList = new ArrayList<>();
    private final List<Object> mResults = new ArrayList<>();
    private final byte[] mCredentialId = {9, 8, 7, 6, 5, 4, 3, 2};
    private DefaultApplicationState mState;
    private DefaultBackgroundBroadcastService mBroadcasts;
    private DefaultBluetoothConnectionManager mManager;
    private ReaderAir mAir;
    private SimulatedReader mReader;
    private ActivityController<Activity> mActivity;

    @Before
    public void setUp() throws Exception {
        new SilentAuthenticatorTest().setUp();
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(mApp.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(mApp.getSystemService(LocationManager.class)).setLocationEnabled(true);

        final File file = new File(mApp.getFilesDir(), "mobileaccess.db");
        final DatabaseOpener opener = new DatabaseOpener() {
            @Override public Database openDatabase() { return new DefaultDatabase(file); }
            @Override public File configuredPath() { return file; }
        };
        final TitleAndDescription.Provider texts = user -> new TitleAndDescription("Site", user);
        final QueryingNfcStatus nfc = new QueryingNfcStatus(mApp);
        mState = new DefaultApplicationState(nfc);
        mBroadcasts = new DefaultBackgroundBroadcastService(mApp);
        final DefaultFidoService fido = new DefaultFidoService(mApp, mState, opener, texts, texts);
        final DefaultMobileCredentialService credentials = new DefaultMobileCredentialService(fido, opener);

        // The invitation as the cloud sends it: a silent authenticator for the Head office facility.
        final JSONObject invitation = new JSONObject("{\"register\":{\"href\":\"https://127.0.0.1/register\"},"
                + "\"credentialId\":\"" + Util.encodeBase64(mCredentialId) + "\",\"facilityId\":" + FACILITY + ","
                + "\"facilityName\":\"Head office\",\"registrationRequests\":[[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},"
                + "\"op\":\"Reg\",\"appID\":\"https://ggl.example.test/facets\"},\"challenge\":\"aW52aXRl\",\"username\":\"dana\","
                + "\"policy\":{\"accepted\":[[{\"userVerification\":512}]]}}]]}");
        final AtomicReference<Object> registered = new AtomicReference<>();
        credentials.registerCredential(new InvitationResponse(invitation), null).subscribe(registered::set, registered::set);
        waitUntil(() -> registered.get() != null);
        final JSONObject registration = (JSONObject) registered.get();
        // The cloud answers the registration with the credential's session link.
        credentials.setSessionUriById(mCredentialId, URI.create("https://127.0.0.1/session")).subscribe();
        final String assertion = new FidoRegistrationResponse(registration.getJSONArray("registrationResponse").getJSONObject(0))
                .getAssertion(0).getValue();

        // Cloud sync plays no part here.
        final UpdatesService updates = (UpdatesService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UpdatesService.class},
                (proxy, method, args) -> method.getReturnType() == Observable.class ? Observable.never()
                        : method.getReturnType() == boolean.class ? false : null);
        final AperioKeyService aperio = new AperioKeyService(updates, opener, new E2eEncryptionService(opener, mApp, updates), credentials);
        final DefaultActivityMonitoringService activity = new DefaultActivityMonitoringService(mApp);
        final DefaultEnvironment environment = new DefaultEnvironment(mApp, nfc, fido, activity, updates, null,
                EnumSet.noneOf(SdkFeature.class));
        mManager = new DefaultBluetoothConnectionManager(mApp, activity,
                new DefaultBluetoothService(mApp, environment, new VendorBluetoothState(EnumSet.noneOf(SdkFeature.class), aperio)),
                fido, credentials, aperio,
                new DefaultNotificationScheduler(mApp, environment, reader -> new NotificationDetails("", 0, "", "", null)),
                environment, mBroadcasts, mState, null, null, 0);
        mActivity = Robolectric.buildActivity(Activity.class).setup();

        mAir = new ReaderAir(mApp);
        mReader = mAir.reader(ADDRESS, "Front door", FACILITY);
        mReader.register(mCredentialId, DefaultFidoServiceTest.p256(
                FidoTag.parse(Util.decodeBase64UrlSafe(assertion)).get(FidoTag.KRD).get(FidoTag.UAF_PUBLIC_KEY).getValue()));
        mReader.addAction((byte) 2, "Arm");
        mReader.addAction((byte) 40, "Gate");
        mBroadcasts.addReaderUpdateListener((context, reader) ->
                mReaderList.add("seen " + reader.getName() + " " + reader.getReaderDistance()));
        mBroadcasts.addReaderUnavailableListener((context, reader) -> mReaderList.add("gone " + reader.getName()));
        mBroadcasts.addConnectionStateListener((context, reader, reason, state, result) -> {
            if (state == ReaderConnectionState.DISCONNECTED) {
                mResults.add(reason + " " + (result instanceof ReaderConnectionError
                        ? ((ReaderConnectionError) result).stringValue() : result));
            }
        });
        mAir.startAdvertising(mReader);
    }

    /** Runs the main thread in 50 ms steps of its clock while the FIDO client works on its own thread. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void scan() throws InterruptedException {
        mState.setIsScanningEnabled(true);
        mState.setIsBluetoothEnabledInApp(true);
        mManager.enable();
        waitUntil(() -> !mReaderList.isEmpty());
    }

    private String request(ReaderAction action) throws Exception {
        mResults.clear();
        mManager.connectToDevice(ADDRESS, new AuthenticationRequest(ConnectReason.MANUAL, action));
        waitUntil(() -> !mResults.isEmpty());
        return String.valueOf(mResults.get(0));
    }

    @Test
    public void scannedReaderIsListedWithNameAndDistanceUntilFiveSecondsAfterItFallsSilent() throws Exception {
        scan();
        assertEquals("seen Front door NEAR", mReaderList.get(0));

        mAir.stopAdvertising(mReader);
        mReaderList.clear();
        // The manager dates its readers by the wall clock: both clocks run together here.
        final long stopped = System.currentTimeMillis();
        while (mReaderList.isEmpty() && System.currentTimeMillis() - stopped < 12_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        final long silentFor = System.currentTimeMillis() - stopped;
        assertTrue(String.valueOf(silentFor), silentFor >= 4_900 && silentFor < 9_000);
        assertEquals(List.of("gone Front door"), mReaderList);
    }

    @Test
    public void accessIsGrantedToTheRegisteredCredentialAndDeniedOnceTheReaderRevokesIt() throws Exception {
        scan();
        assertEquals("MANUAL AccessDecision granted (access)", request(ReaderAction.requestAccess));

        mReader.revoke(mCredentialId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("MANUAL AccessDecision deniedAuth (access)", request(ReaderAction.requestAccess));
        assertEquals(List.of("granted", "denied"), mReader.getDecisions());
    }

    @Test
    public void automaticAccessConnectsOnlyOnceTheReaderIsWithinItsAutoConnectRange() throws Exception {
        mState.setAutomaticAccessEnabled(true);
        // Path loss 12 - (-50) = 62 dB: beyond the reader's 45 dB.
        mReader.setRssi(-50);
        scan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(), mResults);

        mReader.setRssi(-30);
        waitUntil(() -> !mResults.isEmpty());
        assertEquals("AUTO AccessDecision granted (access)", mResults.get(0).toString());
    }

    @Test
    public void aManualRequestIsAnsweredWhenTheUnlockForASecondFactorReaderIsNotGiven() throws Exception {
        final TestScheduler time = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> time);
        try {
            mReader.advertiseAsDoorWithSecondFactor();
            scan();
            // Out of the app the second factor needs a notification first.
            mActivity.pause().stop();
            mManager.connectToDevice(ADDRESS, new AuthenticationRequest(ConnectReason.MANUAL, ReaderAction.requestAccess));
            time.advanceTimeBy(10, TimeUnit.SECONDS);
            waitUntil(() -> !mResults.isEmpty());
            assertEquals(List.of("MANUAL unlockRequired"), mResults);
        } finally {
            RxJavaHooks.reset();
        }
    }

    @Test
    public void readerActionsAreListedAndOneIsPerformed() throws Exception {
        scan();
        assertEquals("MANUAL Enumerate true [Arm (2), Gate (40)]", request(ReaderAction.enumerate));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("MANUAL Override true", request(new ReaderAction((byte) 40, "Gate")));
        assertEquals(List.of((byte) 40), mReader.getPerformedActions());
    }
}
