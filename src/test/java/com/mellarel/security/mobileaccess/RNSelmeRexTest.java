package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accesscloud.AccessCloudStandIn;
import accessreader.BadgeWriterReader;
import accessreader.SimulatedReader;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.GridLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.ixvivik.one.testing.RecordingPromise;
import com.mellarel.security.fidoauthenticators.FidoUiHostActivity;
import com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest;
import com.selmerex.RNSelmeRex;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.slf4j.LoggerFactory;

/**
 * RNSelmeRex's jobs as JS calls them, on the SDK the app configures at start, against the cloud and reader stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RNSelmeRexTest {
    /**
     * Facility id used for every invitation and every reader, so readers accept the registered
     * credentials.
     */
    private static final int FACILITY = 705;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AccessCloudStandIn mCloud;
    private ReactApplicationContext mContext;
    private RNSelmeRex mModule;

    @Before
    public void setUp() throws Exception {
        new SilentAuthenticatorTest().setUp();
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(mApp.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(mApp.getSystemService(LocationManager.class)).setLocationEnabled(true);
        mCloud = AccessCloudStandIn.start();
        System.setProperty("javax.net.ssl.trustStore", mCloud.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // The background scanning service the SDK binds to runs in this process.
        final ServiceController<BleBackgroundService> service = Robolectric.buildService(BleBackgroundService.class);
        // When the SDK binds to BleBackgroundService, Robolectric hands back this instance's
        // binder, so the SDK scans through it in-process.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BleBackgroundService.class),
                service.get().onBind(new Intent()));
        // Runs the service's onCreate; the binder above was taken from the same controller's
        // instance.
        service.create();
        mContext = new ReactApplicationContext(mApp);
        mModule = new RNSelmeRex(mContext);
        // The module is registered with the context so that events it emits are recorded there.
        mContext.setNativeModules(List.of(mModule));
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A current, resumed activity is what the module and the SDK see as the app in the
        // foreground.
        mContext.setCurrentActivity(activity);
        mContext.onHostResume(activity);
    }

    @After
    public void tearDown() {
        mCloud.close();
        System.clearProperty("javax.net.ssl.trustStore");
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 checks, each advancing virtual time by 50 ms and sleeping 5 ms, so up to 20
        // virtual seconds; the condition is checked again after the loop, so a timeout fails the
        // test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Event names in emission order, duplicates included.
     */
    private List<String> events() {
        final List<String> names = new ArrayList<>();
        for (Map.Entry<String, Object> event : mContext.getEmittedEvents()) {
            names.add(event.getKey());
        }
        return names;
    }

    /**
     * The payload of the latest event with that name, or null if none was emitted.
     */
    private Object lastEvent(String name) {
        Object data = null;
        for (Map.Entry<String, Object> event : mContext.getEmittedEvents()) {
            if (event.getKey().equals(name)) {
                data = event.getValue();
            }
        }
        return data;
    }

    private RecordingPromise register(String href, String... pins) throws Exception {
        final RecordingPromise promise = new RecordingPromise();
        // href is placed into the JSON unescaped, so it must not contain quotes.
        mModule.registerCredentials("{\"number\":\"12345\",\"credentialTypeID\":\"7\",\"invitation\":{\"href\":\"" + href + "\"}}", promise);
        // Returns only once the promise has settled, after typing the given PINs whenever a pad
        // appears.
        typePins(promise::getSettled, pins);
        return promise;
    }

    /** Waits until done; the PIN pad that the FIDO client opens gets the PINs one after the other. */
    private void typePins(BooleanSupplier done, String... pins) throws InterruptedException {
        final Deque<String> queue = new ArrayDeque<>(Arrays.asList(pins));
        // One-element array so the lambda can keep the pad between polls.
        final FidoUiHostActivity[] pad = {null};
        waitUntil(() -> {
            final Intent started = shadowOf(mApp).getNextStartedActivity();
            if (started != null) {
                // Each started activity is assumed to be the PIN pad and is built from its launch
                // intent.
                pad[0] = Robolectric.buildActivity(FidoUiHostActivity.class, started).setup().get();
            }
            final GridLayout keypad = pad[0] == null ? null : pad[0].findViewById(R.id.ggl_pin_keypad);
            if (keypad != null && !queue.isEmpty()) {
                for (char digit : queue.poll().toCharArray()) {
                    // Keys map to keypad children: '1' to '9' go to children 0 to 8 and '0' goes
                    // to child 9, so "2580" clicks children 1, 4, 7 and 9.
                    keypad.getChildAt(digit == '0' ? 9 : digit - '1').performClick();
                }
                // The pad takes the next PIN once the FIDO client has handled this one.
                for (int i = 0; i < 20; i++) {
                    // Twenty rounds of 100 virtual ms plus 10 real ms give the client time to
                    // consume the PIN before the next poll types another.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    LockSupport.parkNanos(10_000_000L);
                }
            }
            return done.getAsBoolean();
        });
    }

    /** The id of the reader once the app lists it. */
    private String listedReader() throws Exception {
        final RecordingPromise[] readers = {null};
        waitUntil(() -> {
            // A fresh promise on each poll, since a settled one can't be reused.
            readers[0] = new RecordingPromise();
            mModule.getReaders(false, readers[0]);
            return String.valueOf(readers[0].getValue()).contains("Front door");
        });
        // The first reader listed is taken, so only one reader must be advertising.
        return new JSONArray((String) readers[0].getValue()).getJSONObject(0).getString("id");
    }

    /** Asks the reader for access; the badge status it ends with. */
    private String requestAccess(String readerId) throws Exception {
        mModule.requestReaderAccess(readerId);
        // "started" is only an interim status; the wait ends on the first other status.
        waitUntil(() -> lastEvent("badgeStatus") != null && !"started".equals(((ReadableMap) lastEvent("badgeStatus")).getString("status")));
        return ((ReadableMap) lastEvent("badgeStatus")).getString("status");
    }

    @Test
    public void badgeIsRegisteredFromTheCloudsInvitationAndDeleted() throws Exception {
        // A blank href fails, and the promise reports success false.
        final ReadableMap blank = (ReadableMap) register(" ").getValue();
        assertEquals(false, blank.getBoolean("success"));

        final ReadableMap registered = (ReadableMap) register(mCloud.invite("inv-1", FACILITY, "Head office", false, null)).getValue();
        assertEquals(true, registered.getBoolean("success"));
        // badgeCard and credentialTypeID echo the number and type id sent in the request JSON.
        assertEquals("12345", registered.getString("badgeCard"));
        assertEquals("7", registered.getString("credentialTypeID"));
        assertTrue(events().contains("requestBadgeSuccess"));

        final RecordingPromise deleted = new RecordingPromise();
        mModule.deleteCredentials(deleted);
        // Deleting settles asynchronously, so the test waits before reading the value.
        waitUntil(() -> deleted.getSettled());
        assertEquals(true, deleted.getValue());
        assertTrue(events().contains("removeBadgeSuccess"));
    }

    @Test
    public void readersAreListedAndGrantAccessAndPerformActions() throws Exception {
        register(mCloud.invite("inv-2", FACILITY, "Head office", false, null));
        final MobileCredential credential = MobileAccessProvider.getInstance().getMobileCredentials().iterator().next();
        // The cloud's copy of the registration yields the public key the reader needs, extracted
        // as in the NFC test.
        final String assertion = new FidoRegistrationResponse(mCloud.credential(credential.getId()).registration)
                .getAssertion(0).getValue();
        final ReaderAir air = new ReaderAir(mApp);
        final SimulatedReader reader = air.reader("AA:BB:CC:DD:EE:02", "Front door", FACILITY);
        reader.register(Util.decodeBase64(credential.getId()), DefaultFidoServiceTest.p256(
                FidoTag.parse(Util.decodeBase64UrlSafe(assertion)).get(FidoTag.KRD).get(FidoTag.UAF_PUBLIC_KEY).getValue()));
        // Action id 40, named "Gate", which getReaderActions must list.
        reader.addAction((byte) 40, "Gate");
        // Beyond the reader's automatic-access range: only requests open it.
        reader.setRssi(-50);
        air.startAdvertising(reader);

        final String readerId = listedReader();
        assertEquals("granted", requestAccess(readerId));

        final RecordingPromise actions = new RecordingPromise();
        mModule.getReaderActions(readerId, actions);
        waitUntil(() -> actions.getSettled());
        assertEquals("Gate", new JSONArray((String) actions.getValue()).getJSONObject(0).getString("name"));

        // The action is named by id and name in JSON; the reader records the ids it performed.
        mModule.requestReaderAction(readerId, "{\"id\":40,\"name\":\"Gate\"}");
        waitUntil(() -> !reader.getPerformedActions().isEmpty());
        assertEquals(List.of((byte) 40), reader.getPerformedActions());
    }

    @Test
    public void secondFactorBadgeSyncsAndOpensAnOrdinaryReaderWithoutThePinPad() throws Exception {
        // No biometrics enrolled: the PIN pad asks for the new PIN twice.
        ((ShadowBiometricManager) Shadow.extract(mApp.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // The invite's true flag makes this a second-factor badge; the two entries of the same PIN
        // go to the pad.
        assertEquals(true, ((ReadableMap) register(mCloud.invite("inv-5", FACILITY, "Head office", true, null), "2580", "2580")
                .getValue()).getBoolean("success"));
        final String id = MobileAccessProvider.getInstance().getMobileCredentials().iterator().next().getId();
        // The cloud's record holds the public key, the second-factor key and the tokens issued at
        // sign-in.
        final AccessCloudStandIn.Credential registered = mCloud.credential(id);
        // The sync that follows registration signs in to the cloud.
        waitUntil(() -> !registered.tokens().isEmpty());

        final ReaderAir air = new ReaderAir(mApp);
        final SimulatedReader reader = air.reader("AA:BB:CC:DD:EE:02", "Front door", FACILITY);
        // The reader gets both keys, so it can check the second factor without the phone
        // prompting.
        reader.register(Util.decodeBase64(id), registered.publicKey, registered.secondFactorKey);
        reader.setRssi(-50);
        air.startAdvertising(reader);
        assertEquals("granted", requestAccess(listedReader()));
        // No activity started, so the PIN pad never opened during access.
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void saltoDoorOpensWithTheKeyTheCloudSends() throws Exception {
        register(mCloud.invite("inv-3", FACILITY, "Head office", false, null));
        final MobileCredential credential = MobileAccessProvider.getInstance().getMobileCredentials().iterator().next();
        // The key as the site encodes it for this device (tag 02 is an ordinary tag of the lock).
        final byte[] der = new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier("1.2.999.6.8.1"),
                new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier("1.2.999.6.8.2"),
                        new DEROctetString("020102AABB".getBytes(StandardCharsets.UTF_8))}),
                new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier("1.2.999.6.8.3"),
                        new DEROctetString("Store room".getBytes(StandardCharsets.UTF_8))})}).getEncoded("DER");
        // The cloud offers this key as a "saltoKeys" update, with the DER encrypted by
        // E2eEncryptionService and then Base64-encoded.
        mCloud.addUpdate(credential.getId(), "saltoKeys", new JSONObject().put("updateType", "addOrUpdate")
                .put("saltoServerId", "5a170000-0000-0000-0000-000000000003").put("format", "saltoAsn1-v1/ecies-v1")
                .put("sourceSiteFacilityId", FACILITY)
                .put("value", Util.encodeBase64(new E2eEncryptionService(null, mApp, TotpServiceTest.UPDATES).encryptForInternal(der))));

        // Without keys the call fetches them.
        mModule.openSaltoDoor();
        // The first call only fetches; the keys must be stored before the second call can open the
        // door.
        waitUntil(() -> !mModule.getMobileAccessService().getSaltoKeys().isEmpty());
        mModule.openSaltoDoor();
        // The toast's type and message show the lock's outcome.
        waitUntil(() -> ((ReadableMap) lastEvent("badgeToast")).getString("type").equals("success"));
        assertEquals("Successful authentication and access granted (lock opened).",
                ((ReadableMap) lastEvent("badgeToast")).getString("message"));
    }

    @Test
    public void badgeIsWrittenToTheRfIdeasReaderInRange() throws Exception {
        final BluetoothDevice device = mApp.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:03");
        final BadgeWriterReader reader = new BadgeWriterReader(device, -40);
        // On connect, the simulated GATT gets the reader's service and reports the connection,
        // standing in for a real device.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(reader.gattService());
            shadowOf(gatt).notifyConnection(device.getAddress());
        });

        final RecordingPromise enabled = new RecordingPromise();
        mModule.isBluetoothEnabled(enabled);
        // Checked right after the call, so this promise is resolved synchronously.
        assertEquals(true, enabled.getValue());

        mModule.scanAccessibleDevices("12345");
        // The scan starts on the main looper, so the looper is drained before the active scans are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowBluetoothLeScanner scanner = shadowOf(mApp.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        // The loop runs over a copy, because callbacks can start or stop scans while it runs.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            // Only a scan whose first filter matches the reader's advertisement gets the result,
            // as a real scanner would filter it.
            if (scan.scanFilters() != null && scan.scanFilters().get(0).matches(reader.advertisement())) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, reader.advertisement());
            }
        }
        waitUntil(() -> !reader.getWritten().isEmpty());
        // The expected write is 20 bytes: these four leading bytes followed by zeros.
        final byte[] badge = new byte[20];
        badge[0] = 0x18;
        badge[1] = 0x01;
        badge[2] = 0x23;
        badge[3] = 0x45;
        assertArrayEquals(badge, reader.getWritten().get(0));
    }

    @Test
    public void syncOfACredentialTheCloudNoLongerHasEndsQuietly() throws Exception {
        register(mCloud.invite("inv-4", FACILITY, "Head office", false, null));
        final MobileAccess sdk = MobileAccessProvider.getInstance();
        mCloud.deleteCredential(sdk.getMobileCredentials().iterator().next().getId());

        // Without Salto keys the call syncs; the cloud answers 404 and the credential is revoked.
        final List<Throwable> uncaught = new ArrayList<>();
        final Thread main = Thread.currentThread();
        final Thread.UncaughtExceptionHandler handler = main.getUncaughtExceptionHandler();
        // Records exceptions thrown on the test thread, where the looper runs callbacks, instead
        // of letting them fail the run at an arbitrary point.
        main.setUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            mModule.openSaltoDoor();
            waitUntil(() -> sdk.getMobileCredentials().iterator().next().isRevoked());
            // One more virtual second lets any late callbacks after the revocation run while the
            // handler still records.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            // The original handler is restored even if the wait times out.
            main.setUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void sdkLogLinesReachJsAsBadgeLogEvents() throws Exception {
        mModule.enableSdkLogging();
        try {
            // The event is read right after logging, without waiting, so it is emitted
            // synchronously.
            LoggerFactory.getLogger(DefaultMobileAccess.class).debug("reader list changed");
            final ReadableMap log = (ReadableMap) lastEvent("badgeLog");
            // event holds the package prefix rather than the logging class's full name.
            assertEquals("com.mellarel.security", log.getString("event"));
            assertEquals("DEBUG", log.getString("eventType"));
            assertEquals("reader list changed", log.getString("eventText"));
        } finally {
            // Logging is the JVM's: back to the tests' configuration.
            final LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
            // Clears the appender that enableSdkLogging added, then reloads the default
            // configuration.
            logging.reset();
            new ContextInitializer(logging).autoConfig();
        }
    }
}
