package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.EnumSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileAccessProviderTest {

    @Test
    public void configuredSdkStartsWithoutCredentials() throws Exception {
        new SdkTestSupport();
        Application app = RuntimeEnvironment.getApplication();
        MobileAccess sdk = MobileAccessProvider.configure(app, null, null, EnumSet.of(SdkFeature.SALTO),
                CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED, null);
        assertSame(sdk, MobileAccessProvider.getInstance());
        sdk.setScanning(true);
        assertTrue(sdk.getMobileAccessStates().contains(MobileAccessState.ERROR_NO_CREDENTIALS));
        assertTrue(sdk.getMobileCredentials().isEmpty());
    }
}
