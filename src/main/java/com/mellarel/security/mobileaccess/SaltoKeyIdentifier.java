/*
 * Carries a key's metadata without its value, so it can stand in for a SaltoKey wherever the value
 * is not needed, as SaltoKeyUpdateEvent does. All fields are final, and only code in this package
 * can construct an instance. Equality and hashing make identifiers usable as list elements that
 * are compared by content.
 */
package com.mellarel.security.mobileaccess;

import java.util.Date;
import java.util.UUID;

public class SaltoKeyIdentifier {
    private final String credentialId;
    private final UUID saltoServerId;
    private final String name;
    private final Date issueTime;
    private final Date expiryTime;
    private final int sourceSiteFacilityId;

    SaltoKeyIdentifier(String credentialId, UUID saltoServerId, String name, Date issueTime,
                       Date expiryTime, int sourceSiteFacilityId) {
        this.credentialId = credentialId;
        this.saltoServerId = saltoServerId;
        this.name = name;
        this.issueTime = issueTime;
        this.expiryTime = expiryTime;
        this.sourceSiteFacilityId = sourceSiteFacilityId;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public UUID getSaltoServerId() {
        return saltoServerId;
    }

    public int getSourceSiteFacilityId() {
        return sourceSiteFacilityId;
    }

    public String getName() {
        return name;
    }

    public Date getIssueTime() {
        return issueTime;
    }

    public Date getExpiryTime() {
        return expiryTime;
    }

    /**
     * Calls equals directly on credentialId and saltoServerId, so a null in either on this object
     * throws NullPointerException. name, issueTime and expiryTime count as equal when both sides
     * are null. sourceSiteFacilityId takes no part, so identifiers that differ only in it are
     * equal.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SaltoKeyIdentifier)) {
            return false;
        }
        SaltoKeyIdentifier other = (SaltoKeyIdentifier)object;
        return credentialId.equals(other.credentialId) &&
                saltoServerId.equals(other.saltoServerId) &&
                (name == null && other.name == null || name != null && name.equals(other.name)) &&
                (issueTime == null && other.issueTime == null ||
                        issueTime != null && issueTime.equals(other.issueTime)) &&
                (expiryTime == null && other.expiryTime == null ||
                        expiryTime != null && expiryTime.equals(other.expiryTime));

    }

    /**
     * Uses only credentialId, which equals always compares, so equal identifiers hash alike.
     */
    @Override
    public int hashCode() {
        return credentialId.hashCode();
    }
}
