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

/** The SDK's cloud jobs against the access-cloud stand-in: registration, sync, token, delete. */
@RunWith(RobolectricTestRunner.class)
public class CloudFlowsTest {
    private AccessCloudStandIn cloud;
    private MobileAccess sdk;

    @Before
    public void setUp() throws Exception {
        new SilentAuthenticatorTest().setUp();
        cloud = AccessCloudStandIn.start();
        System.setProperty("javax.net.ssl.trustStore", cloud.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        sdk = MobileAccessProvider.configure(RuntimeEnvironment.getApplication(), null, null,
                EnumSet.of(SdkFeature.SALTO, SdkFeature.TOTP), CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED, null);
    }

    @After
    public void tearDown() {
        cloud.close();
        System.clearProperty("javax.net.ssl.trustStore");
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Registration outcome: [credential, error]. */
    static class Registration implements SmsRegistrationListener {
        final Object[] result = new Object[2];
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
                    if (!codes.isEmpty()) {
                        submit(submitter);
                    }
                }
            });
        }
    }

    private MobileCredential register(String code) throws Exception {
        Registration registration = new Registration();
        sdk.registerCredential(URI.create(cloud.invite(code, 42, "Head office", false, null)), registration);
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

        // The invitation is used up: the cloud reports it gone.
        Registration again = new Registration();
        sdk.registerCredential(URI.create(cloud.baseUrl() + "/api/invitations/inv-1"), again);
        until(() -> again.result[1] != null);
        assertTrue(again.result[1] instanceof RegistrationError.InvitationGone);
    }

    @Test
    public void smsConfirmation() throws Exception {
        Registration registration = new Registration();
        registration.codes.addAll(List.of(1111, 2468));
        sdk.registerCredential(URI.create(cloud.invite("inv-2", 43, "Depot", false, 2468)), registration);
        until(() -> registration.result[1] != null);
        assertTrue(registration.smsResults.get(0) instanceof SmsVerificationError.VerificationCodeIncorrect);
        assertEquals("ok", registration.smsResults.get(1));
        assertEquals("ok", registration.result[1]);
        assertEquals("Depot", ((MobileCredential) registration.result[0]).getFacilityName());
    }

    @Test
    public void syncDeliversTotpSecretAndSaltoKey() throws Exception {
        MobileCredential credential = register("inv-4");
        List<TotpCode> codes = new ArrayList<>();
        List<SaltoKeyIdentifier> saltoKeys = new ArrayList<>();
        sdk.addTotpUpdateListener((added, removed) -> codes.addAll(added));
        sdk.addSaltoUpdateListener((added, removed) -> saltoKeys.addAll(added));
        UUID saltoId = UUID.randomUUID();
        cloud.addSaltoKey(credential.getId(), saltoId, "Front door", "c2FsdG8ta2V5");
        cloud.addTotpSecret(credential.getId(), "12345678901234567890".getBytes());
        Object[] done = new Object[1];
        sdk.syncCredentialItemUpdates(e -> done[0] = e != null ? e : "ok");
        until(() -> done[0] != null);
        assertEquals("ok", done[0]);
        assertEquals(saltoId, saltoKeys.get(0).getSaltoServerId());
        assertEquals(credential.getId(), codes.get(codes.size() - 1).getCredentialId());
        assertEquals(6, codes.get(codes.size() - 1).getTotpCode().length());
    }

    @Test
    public void tokenAndDelete() throws Exception {
        MobileCredential credential = register("inv-5");
        Object[] jwt = new Object[1];
        sdk.authenticateCredential(credential, MobileCredentialAuthType.MOBILE_CREDENTIAL, false, 30,
                (token, error) -> jwt[0] = token != null ? token : error);
        until(() -> jwt[0] != null);
        assertTrue(cloud.credential(credential.getId()).tokens().contains(jwt[0].toString()));

        Object[] deleted = new Object[1];
        sdk.deleteMobileCredential(credential, DeleteOption.DEFAULT, (c, e) -> deleted[0] = e != null ? e : c);
        until(() -> deleted[0] != null);
        assertEquals(credential.getId(), ((MobileCredential) deleted[0]).getId());
        assertNull(cloud.credential(credential.getId()));
        assertTrue(sdk.getMobileCredentials().isEmpty());

        // A credential the cloud no longer has (404) is still removed here.
        MobileCredential second = register("inv-6");
        cloud.deleteCredential(second.getId());
        Object[] deletedLocally = new Object[1];
        sdk.deleteMobileCredential(second, DeleteOption.DEFAULT, (c, e) -> deletedLocally[0] = e != null ? e : c);
        until(() -> deletedLocally[0] != null);
        assertTrue(deletedLocally[0] instanceof MobileCredential);
        assertTrue(sdk.getMobileCredentials().isEmpty());
    }
}
