package com.mellarel.security.mobileaccess;

import java.net.URI;

/**
 * A mobile credential registered on this device for one site (facility).
 */
public interface MobileCredential {
    /**
     * @return The credential id, Base64 encoded.
     */
    String getId();

    int getFacilityId();

    String getFacilityName();

    /**
     * @return The cloud session link of the credential, or null for a credential known only locally.
     */
    URI getSessionUri();

    boolean isRevoked();
}
