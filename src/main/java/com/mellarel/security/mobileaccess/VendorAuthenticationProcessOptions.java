package com.mellarel.security.mobileaccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Options handed to whichever vendor's authentication process takes a connection; each vendor
 * reads its own through its options view (GallagherAuthenticationProcessOptions, ...).
 */
class VendorAuthenticationProcessOptions {
    private final Map<String, Object> mValues = new HashMap<>();

    void put(String key, Object value) {
        mValues.put(key, value);
    }

    Object get(String key) {
        return mValues.get(key);
    }
}
