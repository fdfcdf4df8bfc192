package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;

import accesscloud.AccessCloudStandIn;
import org.robolectric.RuntimeEnvironment;
import java.net.URI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudStandInTest {
    private AccessCloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = AccessCloudStandIn.start();
        System.setProperty("javax.net.ssl.trustStore", cloud.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @After
    public void stopCloud() {
        cloud.close();
    }

    @Test
    public void invitationOverTls() throws Exception {
        NetworkService network = new DefaultNetworkServiceFactory(RuntimeEnvironment.getApplication(),
                CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED).create();
        URI uri = URI.create(cloud.invite("abc", 7, "Site", false, null));
        JsonHttpResponse r = network.threadRequest(uri, "GET", null, 0).toBlocking().single();
        assertEquals(200, r.getStatusCode());
        assertEquals(7, r.getJson().getInt("facilityId"));
    }
}
