package com.mellarel.security.mobileaccess;

/**
 * The site's and this device's end-to-end public keys, as hex for display.
 */
public class E2ePublicKeys {
    private final String mSitePublicKey;
    private final String mDevicePublicKey;

    public E2ePublicKeys(String devicePublicKey, String sitePublicKey) {
        mSitePublicKey = sitePublicKey;
        mDevicePublicKey = devicePublicKey;
    }

    public String getSitePublicKey() {
        return mSitePublicKey;
    }

    public String getDevicePublicKey() {
        return mDevicePublicKey;
    }
}
