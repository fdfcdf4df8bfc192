/*
 * Value type that identifies a key by its credential id and site facility id. Equality and hashing
 * both use these two fields, so it can serve as a map key.
 */
package com.mellarel.security.mobileaccess;

import java.util.Objects;

/**
 * Class for identifying an aperio key.
 *
 * A key is identified by a string credential id and an integer site id.
 *
 */
@SuppressWarnings("WeakerAccess")
public class AperioKeyIdentifier {

    private final String credentialId;
    private final int sourceSiteFacilityId;

    AperioKeyIdentifier(String credentialId, int sourceSiteFacilityId) {
        this.credentialId = credentialId;
        this.sourceSiteFacilityId = sourceSiteFacilityId;
    }

    public String getCredentialId() { return credentialId; }
    public int getSourceSiteFacilityId() { return sourceSiteFacilityId; }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof AperioKeyIdentifier)) {
            return false;
        }

        final AperioKeyIdentifier keyIdentifier = (AperioKeyIdentifier)o;

        // Two identifiers are equal only when the credential strings are equal and the site
        // facility ids match.
        return credentialId.equals(keyIdentifier.credentialId)
                && sourceSiteFacilityId == keyIdentifier.sourceSiteFacilityId;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal identifiers always have equal
        // hash codes.
        return Objects.hash(credentialId, sourceSiteFacilityId);
    }
}
