package com.mellarel.security.mobileaccess;

import com.mellarel.security.fidoauthenticators.FidoASMPersistenceAppRegistration;

import java.util.List;

/**
 * The SDK's storage, open until closed. Ids of credentials are their raw bytes.
 */
interface Database extends AutoCloseable {

    @Override
    void close();

    // FIDO credentials: the key each mobile credential registered with the FIDO client.

    void addFidoCredential(FidoCredential credential);

    /** Every FIDO credential of the mobile credential. */
    List<FidoCredential> getFidoCredentials(byte[] credentialId);

    /** Every FIDO credential of the mobile credentials of a facility. */
    List<FidoCredential> getFidoCredentials(int facilityId);

    boolean containsFidoCredentials();

    void deleteFidoCredential(byte[] credentialId);

    /** The id of the newest mobile credential of the facility that is not revoked, or null. */
    byte[] findMobileCredentialToUse(int facilityId);

    // The FIDO client's (ASM's) registrations, see FidoASMPersistence.

    FidoASMPersistenceAppRegistration[] getRegistrations(String callerId, String aaid);

    void addRegistration(String callerId, String aaid, String appId, String keyId, String keyHandle);

    void deleteRegistration(String callerId, String aaid, String appId, String keyId);

    void updateKeyHandle(String aaid, String keyId, String newKeyHandle);

    /** The authenticator's registration count packet, "1" before the first registration. */
    String getRegistrationCount(String aaid);

    void setRegistrationCount(String aaid, String value);

    class FidoCredential {
        final byte[] credentialId;
        final String appId;
        final byte[] aaid;
        final byte[] keyId;

        FidoCredential(byte[] credentialId, String appId, byte[] aaid, byte[] keyId) {
            this.credentialId = credentialId;
            this.appId = appId;
            this.aaid = aaid;
            this.keyId = keyId;
        }
    }
}
