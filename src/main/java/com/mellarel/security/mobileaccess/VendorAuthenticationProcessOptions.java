package com.mellarel.security.mobileaccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Options handed to whichever vendor's authentication process serves a reader. Each vendor reads
 * its own through a view (GallagherAuthenticationProcessOptions, AperioAuthenticationProcessOptions).
 */
class VendorAuthenticationProcessOptions {
    private final Map<String, Object> mValues = new HashMap<>();

    void put(String key, Object value) {
        mValues.put(key, value);
    }

    @SuppressWarnings("unchecked")
    <T> T get(String key) {
        return (T) mValues.get(key);
    }
}
