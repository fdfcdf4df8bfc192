package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;
import com.mellarel.security.libasn.AsnObject;
import com.mellarel.security.libasn.AsnTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AperioKeyService responsible for retrieving and storing Aperio Keys.
 * ChildUpdateServiceDelegate subscribing service. Can create and publish AperioKeyUpdateEvent objects based on updates received
 * from cloud, and the current state of stored aperio keys.
 */
class AperioKeyService implements ChildUpdateServiceDelegate {
    private static final Logger LOG = LoggerFactory.getLogger(AperioKeyService.class);
    /**
     * Only updates whose format equals this string exactly are accepted by deserializeUpdate. Any
     * other value fails with DeserializationError before decryption is attempted.
     */
    static final String ASN_ENCRYPTED_FORMAT = "aperioKeyAsn1-v1/ecies-v1";

    private final DatabaseOpener mDatabaseOpener;
    private final E2eEncryptionService mE2eEncryptionService;
    private final MobileCredentialService mMobileCredentialService;
    /**
     * In-memory copy of the stored keys. save keeps at most one entry per credential id and source
     * site facility id pair. loadAperioKeys replaces the whole list, so it is not final.
     */
    private List<AperioKey> mAperioKeys = new ArrayList<>();
    /**
     * Keys removed by the latest save call. save clears it first, and onAfterSave reads it to fill
     * the removed side of the event.
     */
    private final List<AperioKey> mRemovedAperioKeys = new ArrayList<>();

    private final PublishSubject<AperioKeyUpdateEvent> mChangeSubject = PublishSubject.create();
    private final PublishSubject<AperioError> mErrorSubject = PublishSubject.create();

    /**
     * Constructor
     *
     * @param updatesService            - the parent UpdateService of this AperioKeyService.
     * @param databaseOpener            -  access database helper
     * @param e2eEncryptionService      -  access encryption/decryption service
     * @param mobileCredentialService   - used to fetch siteFacilityId for credentials
     */
    AperioKeyService(UpdatesService updatesService,
                     DatabaseOpener databaseOpener,
                     E2eEncryptionService e2eEncryptionService,
                     MobileCredentialService mobileCredentialService) {
        mDatabaseOpener = databaseOpener;
        mE2eEncryptionService = e2eEncryptionService;
        mMobileCredentialService = mobileCredentialService;
        updatesService.addChildService(this);
        // Loading runs in the constructor, so keys are in memory before any caller can subscribe.
        // Load failures go to mErrorSubject.
        loadAperioKeys();
    }

    /**
     * Update subscription to allow caller to receive AperioKeyUpdateEvents
     *
     * @return Observable for subscribers to receive AperioKeyUpdateEvents through
     */
    Observable<AperioKeyUpdateEvent> getAperioKeyUpdates() {
        // A subscriber first gets one event listing every held key as added, then live changes.
        // When no keys are held, it gets only live changes, so no empty snapshot is sent.
        if (!mAperioKeys.isEmpty()) {
            return Observable.merge(Observable.just(AperioKeyUpdateEvent.fromKeys(mAperioKeys, Collections.emptyList())), mChangeSubject);
        }
        return mChangeSubject;
    }

    /**
     * Stream of errors raised while loading, updating or deleting Aperio Keys
     *
     * @return AperioErrors emitted through stream
     */
    Observable<AperioError> getAperioUpdateErrors() {
        return mErrorSubject;
    }

    @Override
    public ChildServiceType getServiceType() {
        return ChildServiceType.APERIO_KEY;
    }

    /**
     * Saves the child data into the database and provides mobile access with the
     * update value.
     *
     * @param db          - The database to perform transactional operations on.
     * @param mobileCredential - The mobileCredential to update
     * @param update      - The mobile credential update.
     * @return The object that should be passed on to the listeners.
     */
    @Override
    public Object save(Database db, MobileCredential mobileCredential, MobileCredentialUpdate update) {
        // Reset on every call, so the removed list seen by onAfterSave covers only this update.
        mRemovedAperioKeys.clear();
        if (update.aperioKeys.isEmpty()) {
            // An empty list makes onAfterSave return early without publishing.
            return Collections.emptyList();
        }

        for (AperioKeyUpdate aperioKeyUpdate : update.aperioKeys) {
            // -1 means no key is held in memory for this credential and facility pair. It decides
            // replace versus append, and whether a delete has anything to remove from memory.
            int aperioKeyToReplaceIndex = -1;

            for (int i = 0; i < mAperioKeys.size(); i++) {
                AperioKey keyToCheck = mAperioKeys.get(i);
                if (keyToCheck.getCredentialId().equals(mobileCredential.getId())
                    && keyToCheck.getSourceSiteFacilityId() == aperioKeyUpdate.sourceSiteFacilityId) {
                    aperioKeyToReplaceIndex = i;
                    break;
                }
            }

            if (aperioKeyUpdate.updateType == CloudItemUpdateType.ADD_OR_UPDATE) {
                try {
                    AperioKey aperioKey = deserializeUpdate(aperioKeyUpdate, mobileCredential.getId());
                    // The key is re-encrypted for local storage. Memory is changed only after the
                    // database write returns, so a failure in any earlier step leaves mAperioKeys
                    // untouched.
                    byte[] sealedBoxRepresentation = mE2eEncryptionService.encryptForInternal(AperioKeyStorageHelper.toStorageV1(aperioKey));
                    db.addAperioKey(new Database.AperioKey(Util.decodeBase64(mobileCredential.getId()), aperioKey.getSourceSiteFacilityId(), sealedBoxRepresentation));
                    LOG.info("Aperio Key update received for credential {}", mobileCredential.getId());
                    if (aperioKeyToReplaceIndex != -1) {
                        mAperioKeys.set(aperioKeyToReplaceIndex, aperioKey);
                    } else {
                        mAperioKeys.add(aperioKey);
                    }
                } catch (Exception | EncryptionError | AperioError error) {
                    LOG.error("Error trying to add Aperio key to database", error);
                    onError(mobileCredential, new AperioError.AddKeyFailed(error));
                }

            } else if (aperioKeyUpdate.updateType == CloudItemUpdateType.DELETE) {
                try {
                    // The database delete runs even when no key for this pair is held in memory.
                    // Only a key found in memory is recorded as removed.
                    db.deleteAperioKey(Util.decodeBase64(mobileCredential.getId()), aperioKeyUpdate.sourceSiteFacilityId);
                    if (aperioKeyToReplaceIndex != -1) {
                        LOG.info("Aperio Key with facility id {} deleted from credential {}", aperioKeyUpdate.sourceSiteFacilityId, mobileCredential.getId());
                        AperioKey removedAperioKey = mAperioKeys.remove(aperioKeyToReplaceIndex);
                        mRemovedAperioKeys.add(removedAperioKey);
                    }
                } catch (Exception ex) {
                    LOG.error("Error trying to delete Aperio key from database", ex);
                    onError(mobileCredential, new AperioError.DeleteKeyFailed(ex));
                }
            }
        }

        // Providing keys to provide to onAfterSave method
        return update.aperioKeys;
    }

    /**
     * Publishes a change event for Aperio Key data updates, for modifications received from cloud, and keys that needs to be removed from the Aperio Key list.
     *
     * @param mobileCredential - The updated mobileCredential.
     * @param addedOrUpdatedData   - The data to be emitted.
     */
    @Override
    public void onAfterSave(MobileCredential mobileCredential, Object addedOrUpdatedData) {
        // Expects the List<AperioKeyUpdate> that save returns.
        List<AperioKeyUpdate> updatedKeys = (List<AperioKeyUpdate>) addedOrUpdatedData;

        if (updatedKeys.isEmpty()) {
            return;
        }
        ArrayList<AperioKey> addedOrUpdatedKeys = new ArrayList<>();
        // Only ADD_OR_UPDATE entries whose key is now in memory are reported. An update that
        // failed in save finds no match and is left out. Deletions come from mRemovedAperioKeys
        // instead.
        for (AperioKeyUpdate keyUpdate : updatedKeys) {
            if (keyUpdate.updateType == CloudItemUpdateType.ADD_OR_UPDATE) {
                for (AperioKey key : mAperioKeys) {
                    if (key.getCredentialId().equals(mobileCredential.getId()) && key.getSourceSiteFacilityId() == keyUpdate.sourceSiteFacilityId) {
                        addedOrUpdatedKeys.add(key);
                        break;
                    }
                }
            }
        }
        // Published even when both lists are empty, for example when every update in the batch
        // failed.
        AperioKeyUpdateEvent updateEvent = AperioKeyUpdateEvent.fromKeys(addedOrUpdatedKeys, mRemovedAperioKeys);
        mChangeSubject.onNext(updateEvent);
    }

    /**
     * Handles errors that could occur during updating of the data.
     * Possible errors include server errors, a mobileCredential not found error, network errors.
     *
     * @param mobileCredential - The mobileCredential that received the error from been updated.
     * @param error    - The error that occurred during the update.
     */
    @Override
    public void onError(MobileCredential mobileCredential, Throwable error) {
        // When the credential is not found, all its keys are dropped and a change event is
        // published instead of an error. If the deletion fails, deleteKeysForCredential has
        // already emitted the error, so it is only logged here.
        if (error instanceof CloudNetworkConnectionError.MobileCredentialNotFound) {
            try {
                deleteKeysForCredential(mobileCredential);
                LOG.info("Aperio Key deleted from credential {}", mobileCredential);
            } catch (AperioError e) {
                LOG.error("Aperio key deletion error", e);
            }
            return;
        }

        AperioError aperioError;
        // Other errors are wrapped, so the error stream only ever carries AperioError.
        if (error instanceof AperioError) {
            aperioError = (AperioError) error;
        } else {
            aperioError = new AperioError.Unexpected(error);
        }

        mErrorSubject.onNext(aperioError);
    }

    /**
     * Delete any Aperio Keys associated with the passed through shared credentials.
     *
     * @param sharedCredentialsRevoked - A list of Shared Credentials to be revoked
     */
    @Override
    public void onSharedCredentialsRevoked(Collection<RevokedSharedCredential> sharedCredentialsRevoked) {
        // Matching uses both credential id and revoked facility id, so the same credential keeps
        // keys from other facilities.
        List<AperioKey> keysToRemove = new ArrayList<>();
        for (AperioKey key : mAperioKeys) {
            for (RevokedSharedCredential revokedSharedCredential : sharedCredentialsRevoked) {
                if (key.getCredentialId().equals(revokedSharedCredential.getCredentialId()) &&
                        key.getSourceSiteFacilityId() == revokedSharedCredential.getRevokedFacilityId()) {
                    keysToRemove.add(key);
                }
            }
        }
        // No event is published when nothing matched.
        if (keysToRemove.isEmpty()) {
            LOG.trace("No Aperio Keys to be removed for revoked shared credentials.");
            return;
        }
        mAperioKeys.removeAll(keysToRemove);

        AperioKeyUpdateEvent updateEvent = AperioKeyUpdateEvent.fromKeys(Collections.emptyList(), keysToRemove);
        mChangeSubject.onNext(updateEvent);
    }

    /**
     * Returns true if Aperio Keys exists for this device.
     *
     * @return true if Aperio Keys exists for this device.
     */
    public boolean hasAperioKeys() {
        return !mAperioKeys.isEmpty();
    }

    /**
     * Delete any Aperio Keys associated with the passed through mobile credential.
     *
     * @param credentialToDelete - The mobile credential to have Aperio Keys revoked.
     * @throws AperioError - thrown if the Aperio key deletion failed.
     */
    void deleteKeysForCredential(MobileCredential credentialToDelete) throws AperioError {
        // Matches are collected before the database delete, so memory changes only after the
        // delete succeeds.
        List<AperioKey> aperioKeysToDelete = new ArrayList<>();
        for (AperioKey key : mAperioKeys) {
            if (key.getCredentialId().equals(credentialToDelete.getId())) {
                aperioKeysToDelete.add(key);
            }
        }

        // On failure the error is both emitted and thrown, and mAperioKeys and the change stream
        // are left as they were.
        try(Database db = mDatabaseOpener.openDatabase()) {
            db.deleteAperioKeyForCredential(Util.decodeBase64(credentialToDelete.getId()));
        } catch (Exception ex) {
            LOG.error("Failed to delete Aperio keys linked to deleted mobile credential {}", credentialToDelete.getId());
            AperioError deleteKeyFailed = new AperioError.DeleteKeyFailed(ex);
            mErrorSubject.onNext(deleteKeyFailed);
            throw deleteKeyFailed;
        }

        mAperioKeys.removeAll(aperioKeysToDelete);
        AperioKeyUpdateEvent updateEvent = AperioKeyUpdateEvent.fromKeys(Collections.emptyList(), aperioKeysToDelete);
        mChangeSubject.onNext(updateEvent);
    }

    /**
     * Get the associated AperioKey for a credential at a facility
     *
     * @param forFacilityId - the Facility Id to be retrieved
     * @return the Aperio Key that belongs to the facility, null if does not exist
     */
    public AperioKey getKeyForFacility(int forFacilityId) {
        // Maps each active credential id to its facility id. Used only for keys whose source site
        // facility id is 0.
        Map <String, Integer> credentialFacilityID = new HashMap<>();
        for (MobileCredential cred : mMobileCredentialService.getMobileCredentials(MobileCredentialFilter.ACTIVE_ONLY)) {
            credentialFacilityID.put(cred.getId(), cred.getFacilityId());
        }

        for (AperioKey aperioKey : mAperioKeys) {
            Integer owningFacility;
            // A key with source site facility id 0 takes the facility of its active credential.
            // Example: key (credential A, 0) with A active at facility 7 matches forFacilityId 7.
            // If A is not active, 0 itself is compared.
            if (aperioKey.getSourceSiteFacilityId() == 0 && credentialFacilityID.containsKey(aperioKey.getCredentialId())) {
                owningFacility = credentialFacilityID.get(aperioKey.getCredentialId());
            } else {
                owningFacility = aperioKey.getSourceSiteFacilityId();
            }
            if (owningFacility != null && owningFacility.equals(forFacilityId)) {
                // The first match in list order wins.
                return aperioKey;
            }
        }
        return null;
    }

    private void loadAperioKeys() {
        List<AperioKey> list = new ArrayList<>();

        // Entries build up in a local list that is assigned after the try. If the database fails
        // partway, the keys read before the failure are kept.
        try(Database db = mDatabaseOpener.openDatabase()) {
            for (Database.AperioKey simpleAperioKey : db.getAperioKeys()) {
                byte[] decryptedData = decryptAperioKey(simpleAperioKey);
                // A key that cannot be decrypted is skipped; it was already reported, and loading
                // continues with the rest.
                if (decryptedData == null) continue;
                AperioKeyData aperioKeyData = AperioKeyStorageHelper.fromStorageV1(decryptedData);
                list.add(new AperioKey(Util.encodeBase64(simpleAperioKey.credentialId), simpleAperioKey.sourceSiteFacilityId, aperioKeyData));
            }
        } catch (Exception ex) {
            LOG.error("Loading Aperio keys from the database failed", ex);
            AperioError loadKeysFailed = new AperioError.GetKeysFailed(ex);
            mErrorSubject.onNext(loadKeysFailed);
        }

        mAperioKeys = list;
    }

    /**
     * Emits GetKeysFailed and returns null on failure, so the caller can skip just this entry.
     */
    private byte[] decryptAperioKey(Database.AperioKey simpleAperioKey) {
        try {
            return mE2eEncryptionService.decrypt(simpleAperioKey.encryptedData);
        } catch (Exception | EncryptionError ex) {
            LOG.error("Exception thrown while attempting to decrypt stored Aperio Key", ex);
            AperioError loadKeysFailed = new AperioError.GetKeysFailed(ex);
            mErrorSubject.onNext(loadKeysFailed);
            return null;
        }
    }

    /**
     * Checks run in order: format, then decryption, then DER structure. The payload must be a
     * SEQUENCE holding an OBJECT IDENTIFIER and nested SEQUENCEs. Each nested sequence pairs one
     * OID with one value, and that OID picks the field the value fills.
     */
    private AperioKey deserializeUpdate(AperioKeyUpdate aperioKeyUpdate, String credentialId) throws AperioError {
        byte[] encryptedData = aperioKeyUpdate.value;

        byte[] deserializeData;

        if (!ASN_ENCRYPTED_FORMAT.equals(aperioKeyUpdate.format)) {
            throw new AperioError.DeserializationError("Unsupported Aperio Update format");
        }

        try {
            deserializeData = mE2eEncryptionService.decrypt(encryptedData);
        } catch (Exception | EncryptionError ex) {
            throw new AperioError.DecryptionError(ex);
        }

        String oid = null;
        byte[] readerKeyDiversifier = null;
        byte[] authenticationKey = null;
        byte[] authenticationKeyVersion = null;
        byte[] authenticationKeyDiversifier = null;

        AsnObject asnObj = AsnObject.derDecode(deserializeData);
        if (asnObj == null) {
            throw new AperioError.DeserializationError("Failed to decode Aperio ASN Object");
        }

        if (!asnObj.getTag().equals(AsnTag.Simple.SEQUENCE)) {
            throw new AperioError.DeserializationError("Aperio ASN was not a Sequence");
        }

        // Missing children are treated as empty, which then fails the completeness check below.
        List<AsnObject> children = asnObj.getChildren() != null ? asnObj.getChildren() : Collections.emptyList();
        for (AsnObject childOfParent : children) {
            if (childOfParent.getTag().equals(AsnTag.Simple.OBJECT_IDENTIFIER)) {
                oid = AsnObject.decodeObjectIdentifier(childOfParent.getValue() != null ? childOfParent.getValue() : new byte[]{});
            } else if (childOfParent.getTag().equals(AsnTag.Simple.SEQUENCE)) {
                String authKeyOid = null;
                byte[] value = null;

                List<AsnObject> childOfChild = childOfParent.getChildren() != null ? childOfParent.getChildren() : Collections.emptyList();
                // Any non-OID child supplies the value. If there are several, the last one wins.
                for (AsnObject aChildOfChild: childOfChild) {
                    if (aChildOfChild.getTag().equals(AsnTag.Simple.OBJECT_IDENTIFIER)) {
                        authKeyOid = AsnObject.decodeObjectIdentifier(aChildOfChild.getValue() != null ? aChildOfChild.getValue() : new byte[]{});
                    } else {
                        value = aChildOfChild.getValue();
                    }
                }

                if (authKeyOid == null) {
                    throw new AperioError.DeserializationError("ASN Object is corrupt during deserialization");
                }

                // Unrecognised OIDs are ignored, and a repeated OID overwrites the earlier value.
                switch (authKeyOid) {
                    case "1.2.999.6.13.2":
                        readerKeyDiversifier = value;
                        break;
                    case "1.2.999.6.13.3":
                        authenticationKey = value;
                        break;
                    case "1.2.999.6.13.4":
                        authenticationKeyVersion = value;
                        break;
                    case "1.2.999.6.13.5":
                        authenticationKeyDiversifier = value;
                        break;
                }
            }
        }

        // All five parts are required. The top-level oid is checked only for presence and is not
        // used afterwards.
        if (oid == null || readerKeyDiversifier == null || authenticationKey == null || authenticationKeyVersion == null || authenticationKeyDiversifier == null) {
            throw new AperioError.DeserializationError("Failed to deserialize Aperio ASN Object correctly");
        }

        return new AperioKey(credentialId,
                                        aperioKeyUpdate.sourceSiteFacilityId,
                                        readerKeyDiversifier,
                                        authenticationKey,
                                        authenticationKeyVersion,
                                        authenticationKeyDiversifier);
    }
}
