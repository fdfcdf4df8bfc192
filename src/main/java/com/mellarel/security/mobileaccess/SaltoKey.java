/*
 * Holds a key's value alongside a SaltoKeyIdentifier, which the constructor builds from the
 * metadata arguments. Every metadata getter delegates to that identifier, so only value is stored
 * directly in this class. Equality combines the identifier with the value.
 */
package com.mellarel.security.mobileaccess;

import java.util.Date;
import java.util.UUID;

class SaltoKey {
    private final SaltoKeyIdentifier saltoKeyIdentifier;
    private final String value;

    SaltoKey(String credentialId, UUID saltoServerId, String name, String value, Date issueTime,
             Date expiryTime, int sourceSiteFacilityId) {
        saltoKeyIdentifier =
                new SaltoKeyIdentifier(credentialId, saltoServerId, name, issueTime, expiryTime,
                        sourceSiteFacilityId);
        this.value = value;
    }

    public SaltoKeyIdentifier getKeyIdentifier() {
        return saltoKeyIdentifier;
    }

    public String getCredentialId() {
        return saltoKeyIdentifier.getCredentialId();
    }

    public UUID getSaltoServerId() {
        return saltoKeyIdentifier.getSaltoServerId();
    }

    public String getName() {
        return saltoKeyIdentifier.getName();
    }

    public String getValue() {
        return value;
    }

    public Date getIssueTime() {
        return saltoKeyIdentifier.getIssueTime();
    }

    public Date getExpiryTime() {
        return saltoKeyIdentifier.getExpiryTime();
    }

    public int getSourceSiteFacilityId() {
        return saltoKeyIdentifier.getSourceSiteFacilityId();
    }

    /**
     * Two keys are equal only when their identifiers are equal and their values are both null or
     * equal strings; a null argument fails the instanceof test and returns false.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SaltoKey)) {
            return false;
        }
        SaltoKey other = (SaltoKey)object;
        return saltoKeyIdentifier.equals(other.saltoKeyIdentifier) &&
                (value == null && other.value == null ||
                        value != null && value.equals(other.value));
    }

    /**
     * Hashes only the credential id. Keys that are equal under equals have equal identifiers and
     * therefore equal credential ids, so the hash stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return saltoKeyIdentifier.getCredentialId().hashCode();
    }
}
