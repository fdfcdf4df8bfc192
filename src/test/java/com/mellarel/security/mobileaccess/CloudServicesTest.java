package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accesscloud.AccessCloudStandIn;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import androidkeystore.AndroidKeyStoreProvider;
import com.mellarel.rx.Observable;
import com.mellarel.security.fidoauthenticators.TitleAndDescription;
import java.io.File;
import java.net.URI;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The credential, updates and notification services against the access-cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
    private AccessCloudStandIn cloud;
    private Application app;
    private NetworkServiceFactory networks;
    private DatabaseOpener database;
    private DefaultFidoService fido;
    private DefaultMobileCredentialService credentials;
    private DefaultUpdatesService updates;
    private E2eEncryptionService e2e;

    @Before
    public void setUp() throws Exception {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("30820100a003020102")};
        cloud = AccessCloudStandIn.start();
        System.setProperty("javax.net.ssl.trustStore", cloud.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        networks = new DefaultNetworkServiceFactory(app, CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED);
        File file = new File(app.getFilesDir(), "mobileaccess.db");
        database = new DatabaseOpener() {
            @Override
            public Database openDatabase() {
                return new DefaultDatabase(file);
            }

            @Override
            public File configuredPath() {
                return file;
            }
        };
        fido = new DefaultFidoService(app, new DefaultApplicationState(new QueryingNfcStatus(app)), database,
                name -> new TitleAndDescription(name, "Register"), name -> new TitleAndDescription(name, "Sign in"));
        credentials = new DefaultMobileCredentialService(fido, database);
        updates = new DefaultUpdatesService(credentials, sessions(), database);
        updates.addChildService(credentials);
        e2e = new E2eEncryptionService(database, app, updates);
    }

    @After
    public void tearDown() {
        cloud.close();
        System.clearProperty("javax.net.ssl.trustStore");
    }

    static <T> T await(Observable<T> observable) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        observable.toList().subscribe(list -> result.set(list.isEmpty() || list.get(0) == null ? "empty" : list.get(0)),
                result::set);
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (result.get() instanceof Throwable) {
            throw new AssertionError("failed", (Throwable) result.get());
        }
        assertNotNull("timed out", result.get());
        @SuppressWarnings("unchecked") T value = "empty".equals(result.get()) ? null : (T) result.get();
        return value;
    }

    /** Invitation, FIDO registration through the credential service, the cloud's session link stored. */
    private MobileCredential register(String code, int facilityId) throws Exception {
        NetworkService network = networks.create();
        InvitationResponse invitation = new InvitationResponse(
                await(network.get(URI.create(cloud.invite(code, facilityId, "Site " + facilityId, false, null)))).getJson());
        JSONObject body = await(credentials.registerCredential(invitation, null))
                .put("e2eKey", Util.encodeBase64(e2e.getOurPublicKey()));
        JSONObject session = await(network.post(invitation.getRegisterHref(), body)
                .lift(new ExpectSuccessStatusCode<>())).getJson();
        await(credentials.setSessionUriById(Util.decodeBase64(invitation.getId()),
                URI.create(session.getJSONObject("session").getString("href"))));
        return credentials.getMobileCredential(Util.decodeBase64(invitation.getId()));
    }

    @Test
    public void registeredCredentialIsStoredWithItsSession() throws Exception {
        MobileCredential credential = register("inv-1", 42);
        assertEquals("Site 42", credential.getFacilityName());
        assertEquals(cloud.baseUrl(), "https://" + credential.getSessionUri().getAuthority());
        assertNotNull(cloud.credential(credential.getId()));
        assertEquals(1, fido.getCredentials(Util.decodeBase64(credential.getId())).size());
        assertTrue(credentials.isCredentialRegisteredForFacilityId(42));

        await(credentials.deleteMobileCredential(credential));
        assertTrue(credentials.getMobileCredentials(MobileCredentialFilter.INCLUDE_REVOKED).isEmpty());
        assertTrue(fido.getCredentials(Util.decodeBase64(credential.getId())).isEmpty());
    }

    /**
     * A session as the SDK opens one: the 401 challenge answered by the FIDO service gives a token; a credential
     * the cloud does not know (404) is MobileCredentialNotFound.
     */
    private CloudSessionFactory sessions() {
        return new CloudSessionFactory() {
            @Override
            public Observable<CloudSession> create(MobileCredential credential) {
                NetworkService network = networks.create();
                return network.get(credential.getSessionUri()).flatMap(challenge -> {
                    if (challenge.getStatusCode() == 404) {
                        return Observable.error(new CloudNetworkConnectionError.MobileCredentialNotFound());
                    }
                    JSONWrapper json = new JSONWrapper(challenge.getJson());
                    return fido.authenticate(json.get("authenticateRequests").asJsonArray(), credential.getFacilityId(),
                            credential.getFacilityName()).flatMap(result -> {
                        try {
                            return network.post(json.get("authenticate").get("href").asURI(), new JSONObject()
                                    .put("authenticationResponse", new JSONArray().put(result)));
                        } catch (Exception e) {
                            return Observable.error(e);
                        }
                    });
                }).flatMap(token -> {
                    NetworkService authorised = networks.create(new Jwt(new JSONWrapper(token.getJson()).get("token").asString()));
                    return authorised.get(credential.getSessionUri()).map(entry -> {
                        try {
                            MobileCredentialSession entrypoint = new MobileCredentialSession(entry.getJson());
                            return (CloudSession) new CloudSession() {
                                public MobileCredentialSession getEntrypoint() { return entrypoint; }
                                public MobileCredential getMobileCredential() { return credential; }
                                public Observable<JsonHttpResponse> get(URI uri) { return authorised.get(uri); }
                                public Observable<JsonHttpResponse> post(URI uri, JSONObject body) { return authorised.post(uri, body); }
                                public Observable<JsonHttpResponse> delete(URI uri) { return authorised.delete(uri); }
                                public Observable<CloudSession> recreate() { return create(credential); }
                            };
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                });
            }

            @Override
            public Observable<CloudSession> onSessionCreated() {
                return Observable.never();
            }
        };
    }

    @Test
    public void syncDeliversItemsAndResumesWhereItEnded() throws Exception {
        MobileCredential credential = register("inv-2", 43);
        NotificationService notifications = new NotificationService(updates, credentials,
                new DefaultNotificationManager(app), sessions(), database, null);
        List<Notification> received = new ArrayList<>();
        notifications.getNotificationUpdates().subscribe(received::addAll);
        List<Collection<RevokedSharedCredential>> revoked = new ArrayList<>();
        credentials.sharedCredentialsRevoked().subscribe(revoked::add);
        List<TotpCode> codes = new ArrayList<>();
        new TotpService(updates, e2e, database, AndroidMainThreadScheduler.instance()).getTotpCodeUpdates()
                .subscribe(event -> codes.addAll(event.addedOrUpdatedTotpCodes));
        cloud.addTotpSecret(credential.getId(), "12345678901234567890".getBytes());
        List<DigitalId> digitalIds = new ArrayList<>();
        new DigitalIdService(updates, e2e, database).getDigitalIdUpdates()
                .subscribe(event -> digitalIds.addAll(event.getAddedOrUpdatedDigitalId()));
        cloud.addDigitalId(credential.getId(), "card".getBytes());
        for (int i = 0; i < 12; i++) {
            cloud.addNotification(credential.getId(), "Notice " + i, "Body", "2026-12-16T10:00:00Z");
        }

        await(updates.notifySyncRequired());
        assertEquals(12, received.size());
        assertEquals("Notice 11", received.get(11).getTitle());
        assertEquals(12, notifications.loadNotifications().size());
        assertEquals(credential.getId(), codes.get(0).getCredentialId());
        assertEquals(6, codes.get(0).getTotpCode().length());
        assertEquals("card", new String(digitalIds.get(0).getData()));

        // The next sync starts after the last item: only the new ones arrive.
        cloud.addNotification(credential.getId(), "Later", "Body", "2026-12-16T11:00:00Z");
        cloud.addUpdate(credential.getId(), "sharedCredentials", new JSONObject().put("updateType", "delete")
                .put("credentialId", credential.getId()).put("facilityId", 77));
        await(updates.notifySyncRequired());
        assertEquals("Later", received.get(received.size() - 1).getTitle());
        assertEquals(13, received.size());
        assertEquals(77, revoked.get(0).iterator().next().getRevokedFacilityId());

        // The cloud no longer knows the credential: it is kept, revoked.
        cloud.deleteCredential(credential.getId());
        List<MobileCredential> revokedCredentials = new ArrayList<>();
        updates.mobileCredentialRevoked().subscribe(revokedCredentials::add);
        assertTrue(await(updates.notifySyncRequired().materialize()).isOnError());
        assertEquals(credential.getId(), revokedCredentials.get(0).getId());
        assertTrue(credentials.getMobileCredential(Util.decodeBase64(credential.getId())).isRevoked());
        assertTrue(updates.hasCloudConnectionError() == false);
    }

    @Test
    public void pushTokenAndE2eUpdatesReachTheCloud() throws Exception {
        MobileCredential credential = register("inv-3", 44);
        e2e.setSitePublicKey(credential.getId(), cloud.credential(credential.getId()).sitePublicKey());
        E2eUpdatesService e2eUpdates = new E2eUpdatesService(updates, database, e2e, sessions(), credentials);
        e2eUpdates.queueUpdate(credential.getId(), new E2eUpdate(E2eUpdateType.SaltoAuditTrail, "door opened"));
        await(e2eUpdates.sendUpdates());
        JSONObject received = cloud.credential(credential.getId()).e2eUpdates.get(0);
        assertEquals("SaltoAuditTrail", received.getString("updateType"));
        assertEquals("door opened", new String(java.util.Base64.getDecoder().decode(received.getString("plaintext"))));

        android.content.Context known = new android.content.ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.mellarel.sb";
            }
        };
        NotificationService notifications = new NotificationService(updates, credentials,
                new DefaultNotificationManager(known), sessions(), database, null);
        assertEquals(credential.getId(), await(notifications.sendNotificationToken("fcm-token")).getId());
        assertEquals("CcpEndUserApp}fcm-token", cloud.credential(credential.getId()).pushToken);

        // This app's package has no prefix: the first commit's FatalError.
        NotificationService here = new NotificationService(updates, credentials,
                new DefaultNotificationManager(app), sessions(), database, null);
        try {
            here.sendNotificationToken("fcm-token");
            throw new AssertionError("expected FatalError");
        } catch (FatalError expected) {
            assertEquals("Unknown bundle ID; can't configure notifications", expected.getMessage());
        }
    }
}
