/*
 * Starts a local HTTPS access cloud for each test, makes the JVM trust its certificate through the
 * javax.net.ssl properties, and configures the SDK with four features. Tests register credentials
 * from cloud invitations through the Registration listener. They then sync items, fetch tokens,
 * delete credentials and send a push token, checking both the SDK's callbacks and what the cloud
 * recorded. Every asynchronous call is awaited with until, which idles the main looper in short
 * real-time steps.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accesscloud.AccessCloudStandIn;
import android.os.Looper;
import com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's cloud jobs against the access-cloud stand-in: registration, sync, token, delete, push token. */
@RunWith(RobolectricTestRunner.class)
public class CloudFlowsTest {
    private AccessCloudStandIn cloud;
    private MobileAccess sdk;

    @Before
    public void setUp() throws Exception {
        new SilentAuthenticatorTest().setUp();
        cloud = AccessCloudStandIn.start();
        // The trust store properties are set before configure, so the SDK's TLS connections accept
        // the cloud's certificate under ANY_VALID_CERTIFICATE_REQUIRED.
        System.setProperty("javax.net.ssl.trustStore", cloud.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        sdk = MobileAccessProvider.configure(RuntimeEnvironment.getApplication(), null, null,
                EnumSet.of(SdkFeature.SALTO, SdkFeature.TOTP, SdkFeature.NOTIFICATIONS, SdkFeature.DIGITAL_ID),
                CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED, null);
    }

    @After
    public void tearDown() {
        cloud.close();
        System.clearProperty("javax.net.ssl.trustStore");
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds with a 5 ms sleep each, roughly 15 s of real time, giving other
        // threads time between idles.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Registration outcome: [credential, error]. */
    static class Registration implements SmsRegistrationListener {
        /**
         * result[1] is filled whenever the callback runs, with the error or "ok", so waiting on it
         * means registration has finished either way.
         */
        final Object[] result = new Object[2];
        /**
         * Codes are used in order, and each attempt removes one; a test that expects an SMS step
         * must add at least one code.
         */
        final List<Integer> codes = new ArrayList<>();
        final List<Object> smsResults = new ArrayList<>();

        @Override
        public void onRegistrationCompleted(MobileCredential credential, RegistrationError error) {
            result[0] = credential;
            result[1] = error != null ? error : "ok";
        }

        @Override
        public void onAuthenticationTypeSelectionRequested(SecondFactorAuthenticationTypeSelector selector) {
            selector.select(true, SecondFactorAuthenticationType.PIN);
        }

        @Override
        public void onSmsVerificationCodeRequested(SmsVerificationCodeSubmitter submitter) {
            submit(submitter);
        }

        /** Submits the next code; a refused code leads to the next one. */
        void submit(SmsVerificationCodeSubmitter submitter) {
            submitter.submit(codes.remove(0), new SmsVerificationListener() {
                @Override
                public void onSmsVerificationSucceeded() {
                    smsResults.add("ok");
                }

                @Override
                public void onSmsVerificationError(SmsVerificationError error) {
                    smsResults.add(error);
                    // After a refused code, the next one is submitted only while codes remain, so
                    // the listener stops after the last code.
                    if (!codes.isEmpty()) {
                        submit(submitter);
                    }
                }
            });
        }
    }

    private MobileCredential register(String code) throws Exception {
        // Facility 42 is the default; tokenAndDelete passes another facility for its second site.
        return register(code, 42);
    }

    private MobileCredential register(String code, int facilityId) throws Exception {
        Registration registration = new Registration();
        // The cloud makes an invitation for this code, facility and name; the last argument is
        // null here, where smsConfirmation passes the code it accepts.
        sdk.registerCredential(URI.create(cloud.invite(code, facilityId, "Head office", false, null)), registration);
        until(() -> registration.result[1] != null);
        assertEquals("ok", registration.result[1]);
        return (MobileCredential) registration.result[0];
    }

    @Test
    public void registersFromInvitation() throws Exception {
        MobileCredential credential = register("inv-1");
        assertEquals("Head office", credential.getFacilityName());
        assertNotNull(cloud.credential(credential.getId()));
        MobileCredential stored = sdk.getMobileCredential(credential.getId());
        assertEquals("Head office", stored.getFacilityName());
        assertEquals(credential.getSessionUri(), stored.getSessionUri());

        // The invitation, now reached from its code and the site's address, is used up: the cloud reports it gone.
        Registration again = new Registration();
        sdk.registerCredential(sdk.resolveInvitationUri(cloud.baseUrl().substring("https://".length()), "inv-1"), again);
        until(() -> again.result[1] != null);
        assertTrue(again.result[1] instanceof RegistrationError.InvitationGone);
    }

    @Test
    public void smsConfirmation() throws Exception {
        Registration registration = new Registration();
        // 1111 is refused first, then 2468, the code the invitation was made with, is accepted;
        // smsResults records both attempts in that order.
        registration.codes.addAll(List.of(1111, 2468));
        sdk.registerCredential(URI.create(cloud.invite("inv-2", 43, "Depot", false, 2468)), registration);
        until(() -> registration.result[1] != null);
        assertTrue(registration.smsResults.get(0) instanceof SmsVerificationError.VerificationCodeIncorrect);
        assertEquals("ok", registration.smsResults.get(1));
        assertEquals("ok", registration.result[1]);
        assertEquals("Depot", ((MobileCredential) registration.result[0]).getFacilityName());
    }

    private Object sync() throws InterruptedException {
        Object[] done = new Object[1];
        // The callback gets null on success, turned into "ok", or the error itself.
        sdk.syncCredentialItemUpdates(e -> done[0] = e != null ? e : "ok");
        until(() -> done[0] != null);
        return done[0];
    }

    @Test
    public void syncDeliversItemsAndResumesWhereItEnded() throws Exception {
        MobileCredential credential = register("inv-4");
        List<TotpCode> codes = new ArrayList<>();
        List<SaltoKeyIdentifier> saltoKeys = new ArrayList<>();
        List<Notification> notifications = new ArrayList<>();
        sdk.addTotpUpdateListener((added, removed) -> codes.addAll(added));
        sdk.addSaltoUpdateListener((added, removed) -> saltoKeys.addAll(added));
        sdk.addNotificationsListener(notifications::addAll);
        List<DigitalId> digitalIds = new ArrayList<>();
        sdk.addDigitalIdListener((added, removed, lastUpdated) -> digitalIds.addAll(added));
        cloud.addDigitalId(credential.getId(), "card".getBytes());
        UUID saltoId = UUID.randomUUID();
        cloud.addSaltoKey(credential.getId(), saltoId, "Front door", "020102AABB");
        cloud.addTotpSecret(credential.getId(), "12345678901234567890".getBytes());
        // Twelve notifications are added, and all of them must arrive in this one sync.
        for (int i = 0; i < 12; i++) {
            cloud.addNotification(credential.getId(), "Notice " + i, "Body", "2026-12-16T10:00:00Z");
        }
        assertEquals("ok", sync());
        assertEquals(saltoId, saltoKeys.get(0).getSaltoServerId());
        assertEquals(credential.getId(), codes.get(codes.size() - 1).getCredentialId());
        assertEquals(6, codes.get(codes.size() - 1).getTotpCode().length());
        assertEquals(12, notifications.size());
        assertEquals("card", new String(digitalIds.get(0).getData()));
        // The site public key shown for display equals the cloud's key in hex, so the sync has
        // also delivered the site's end-to-end key.
        assertEquals(Util.byteArrayToHexString(cloud.credential(credential.getId()).sitePublicKey()),
                sdk.getE2eSiteAndDeviceKeysForDisplay(credential).getSitePublicKey());

        // The next sync starts after the last page: only the new item arrives.
        cloud.addNotification(credential.getId(), "Later", "Body", "2026-12-16T11:00:00Z");
        assertEquals("ok", sync());
        // 13 is the first 12 plus only the new one, so none of the earlier twelve came again.
        assertEquals(13, notifications.size());
        assertEquals("Later", notifications.get(12).getTitle());

        // The door opened with the key: its audit trail reaches the cloud encrypted for the site's key.
        List<Object> opened = new ArrayList<>();
        sdk.startOpeningSaltoDoor(saltoKeys.get(0), new SaltoAccessListener() {
            @Override
            public void onPeripheralFound() {
            }

            @Override
            public void onSaltoAccessCompleted(SaltoAccessResult result, SaltoError error) {
                opened.add(result != null ? result.getSaltoAccessDecision() : error);
            }
        });
        // The wait ends when the cloud holds an end-to-end update for the credential, not merely
        // when the door listener fires.
        until(() -> !cloud.credential(credential.getId()).e2eUpdates.isEmpty());
        assertEquals(SaltoAccessDecision.AUTH_SUCCESS_ACCESS_GRANTED, opened.get(0));
        org.json.JSONObject trail = cloud.credential(credential.getId()).e2eUpdates.get(0);
        assertEquals("SaltoAuditTrail", trail.getString("updateType"));
        // Only a non-empty plaintext field is checked, not its content.
        assertTrue(trail.getString("plaintext").length() > 0);

        // The cloud no longer knows the credential: it is kept, revoked.
        cloud.deleteCredential(credential.getId());
        // This sync's own result is not checked; only the credential's revoked state matters.
        sync();
        assertTrue(sdk.getMobileCredential(credential.getId()).isRevoked());
    }

    @Test
    public void tokenAndDelete() throws Exception {
        MobileCredential credential = register("inv-5");
        // A second site's credential: a sync and a token for each credential still work.
        MobileCredential second = register("inv-6", 44);
        assertEquals("ok", sync());
        // Each credential's token must appear among the tokens the cloud issued for that same
        // credential.
        for (MobileCredential each : List.of(credential, second)) {
            Object[] jwt = new Object[1];
            // jwt holds the token or the error; an error's toString would not be among the cloud's
            // tokens, so it fails the assert.
            sdk.authenticateCredential(each, MobileCredentialAuthType.MOBILE_CREDENTIAL, false, 30,
                    (token, error) -> jwt[0] = token != null ? token : error);
            until(() -> jwt[0] != null);
            assertTrue(cloud.credential(each.getId()).tokens().contains(jwt[0].toString()));
        }

        Object[] deleted = new Object[1];
        sdk.deleteMobileCredential(credential, DeleteOption.DEFAULT, (c, e) -> deleted[0] = e != null ? e : c);
        until(() -> deleted[0] != null);
        assertEquals(credential.getId(), ((MobileCredential) deleted[0]).getId());
        // The cloud has dropped the credential, and one of the two credentials remains on the
        // phone.
        assertNull(cloud.credential(credential.getId()));
        assertEquals(1, sdk.getMobileCredentials().size());

        // A credential the cloud no longer has (404) is still removed here.
        cloud.deleteCredential(second.getId());
        Object[] deletedLocally = new Object[1];
        sdk.deleteMobileCredential(second, DeleteOption.DEFAULT, (c, e) -> deletedLocally[0] = e != null ? e : c);
        until(() -> deletedLocally[0] != null);
        // Even though the cloud no longer knows the credential, the callback gets the credential
        // back instead of an error.
        assertTrue(deletedLocally[0] instanceof MobileCredential);
        assertTrue(sdk.getMobileCredentials().isEmpty());
    }

    @Test
    public void pushTokenReachesTheCloudWithTheAppsPrefix() throws Exception {
        MobileCredential credential = register("inv-7");
        DefaultMobileAccess internal = (DefaultMobileAccess) sdk;
        // A NotificationService is built by hand here so that its context can report a different
        // package name.
        CloudSessionFactory sessions = new DefaultCloudSessionFactory(internal);
        UpdatesService updates = new DefaultUpdatesService(
                new DefaultMobileCredentialService(internal.getFidoService(), internal), sessions, internal);
        android.content.Context known = new android.content.ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                // This package name is the one whose prefix, CcpEndUserApp, shows up in the stored
                // token below.
                return "com.mellarel.sb";
            }
        };
        NotificationService notifications = new NotificationService(updates,
                new DefaultMobileCredentialService(internal.getFidoService(), internal),
                new DefaultNotificationManager(known), sessions, internal, null);
        Object[] sent = new Object[1];
        notifications.sendNotificationToken("fcm-token").subscribe(c -> sent[0] = c, e -> sent[0] = e);
        until(() -> sent[0] != null);
        assertEquals(credential.getId(), ((MobileCredential) sent[0]).getId());
        // The stored token is the prefix, a closing brace, then the token exactly as given.
        assertEquals("CcpEndUserApp}fcm-token", cloud.credential(credential.getId()).pushToken);

        // This app's package has no prefix: the first commit's FatalError.
        try {
            // The public API uses the real application package, which has no prefix, so the call
            // throws right away and the empty listener never matters.
            sdk.sendNotificationToken("fcm-token", new ArrayList<>(sdk.getMobileCredentials()), r -> { });
            throw new AssertionError("expected FatalError");
        } catch (FatalError expected) {
            assertEquals("Unknown bundle ID; can't configure notifications", expected.getMessage());
        }
    }
}
