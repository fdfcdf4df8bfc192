package com.mellarel.security.mobileaccess;

import com.mellarel.security.fidoauthenticators.FidoASMPersistenceAppRegistration;

import java.util.Date;
import java.util.List;
import java.util.UUID;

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

    // Mobile credentials

    void addMobileCredential(MobileCredential credential);

    /** The credential, or null when it is not stored. */
    MobileCredential getMobileCredential(byte[] credentialId);

    List<MobileCredential> getMobileCredentials();

    void deleteMobileCredential(byte[] credentialId);

    // TOTP secrets, encrypted for internal storage; one per credential.

    void addTotpSecret(TotpSecret secret);

    List<TotpSecret> getTotpSecrets();

    void deleteTotpSecret(byte[] credentialId);

    // Salto keys, one per credential and Salto server.

    void addSaltoKey(SaltoKey key);

    List<SaltoKey> getSaltoKeys();

    void deleteSaltoKey(byte[] credentialId, UUID saltoServerId);

    void deleteSaltoKeysForCredential(byte[] credentialId);

    // Aperio keys, one per credential and facility.

    void addAperioKey(AperioKey key);

    List<AperioKey> getAperioKeys();

    void deleteAperioKey(byte[] credentialId, int sourceSiteFacilityId);

    void deleteAperioKeyForCredential(byte[] credentialId);

    // Notifications

    /** Stores the notification and returns it with the id it was given. */
    BroadcastNotification addNotification(BroadcastNotification notification);

    List<BroadcastNotification> getNotifications();

    void deleteNotifications(Long[] ids);

    void setNotificationStatus(long id, NotificationStatus status);

    // End-to-end updates queued for the cloud, oldest first.

    void addE2eUpdate(byte[] credentialId, E2eUpdateType updateType, byte[] data);

    /** The oldest updates of the credential, at most limit of them. */
    List<E2eUpdate> getE2eUpdates(byte[] credentialId, long limit);

    List<E2eUpdate> getE2eUpdates(byte[] credentialId, E2eUpdateType updateType, long limit);

    long getE2eUpdatesCount(byte[] credentialId);

    long getE2eUpdatesCount(byte[] credentialId, E2eUpdateType updateType);

    void deleteE2eUpdates(List<Long> ids);

    class MobileCredential {
        final byte[] id;
        final int facilityId;
        final String name;
        final String sessionUri;
        final Date registeredOn;
        final boolean isSecondFactor;
        final String extraData;
        final boolean revoked;

        MobileCredential(byte[] id, int facilityId, String name, String sessionUri, Date registeredOn,
                         boolean isSecondFactor, String extraData, boolean revoked) {
            this.id = id;
            this.facilityId = facilityId;
            this.name = name;
            this.sessionUri = sessionUri;
            this.registeredOn = registeredOn;
            this.isSecondFactor = isSecondFactor;
            this.extraData = extraData;
            this.revoked = revoked;
        }
    }

    class TotpSecret {
        final byte[] credentialId;
        final byte[] value;

        TotpSecret(byte[] credentialId, byte[] value) {
            this.credentialId = credentialId;
            this.value = value;
        }
    }

    class SaltoKey {
        final byte[] credentialId;
        final UUID saltoServerId;
        final String name;
        final String value;
        final Date issueTime;
        final Date expiryTime;
        final int sourceSiteFacilityId;

        SaltoKey(byte[] credentialId, UUID saltoServerId, String name, String value, Date issueTime, Date expiryTime,
                 int sourceSiteFacilityId) {
            this.credentialId = credentialId;
            this.saltoServerId = saltoServerId;
            this.name = name;
            this.value = value;
            this.issueTime = issueTime;
            this.expiryTime = expiryTime;
            this.sourceSiteFacilityId = sourceSiteFacilityId;
        }
    }

    class AperioKey {
        final byte[] credentialId;
        final int sourceSiteFacilityId;
        final byte[] encryptedData;

        AperioKey(byte[] credentialId, int sourceSiteFacilityId, byte[] encryptedData) {
            this.credentialId = credentialId;
            this.sourceSiteFacilityId = sourceSiteFacilityId;
            this.encryptedData = encryptedData;
        }
    }

    class BroadcastNotification {
        final long id;
        final byte[] credentialId;
        final String title;
        final String body;
        final Date occurrenceTime;
        final NotificationStatus status;

        BroadcastNotification(long id, byte[] credentialId, String title, String body, Date occurrenceTime,
                              NotificationStatus status) {
            this.id = id;
            this.credentialId = credentialId;
            this.title = title;
            this.body = body;
            this.occurrenceTime = occurrenceTime;
            this.status = status;
        }
    }

    class E2eUpdate {
        final long id;
        final E2eUpdateType updateType;
        final byte[] data;

        E2eUpdate(long id, E2eUpdateType updateType, byte[] data) {
            this.id = id;
            this.updateType = updateType;
            this.data = data;
        }
    }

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
