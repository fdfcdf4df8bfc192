package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the digital IDs the cloud's update pages carry (one per credential and issuing site) and
 * reports each change.
 */
class DigitalIdService implements ChildUpdateServiceDelegate {
    private static final Logger LOG = LoggerFactory.getLogger(DigitalIdService.class);

    /** One digital ID added, changed or removed. */
    static class DigitalIdUpdateEvent {
        private final DigitalId mAddedOrUpdated;
        private final DigitalId mRemoved;

        DigitalIdUpdateEvent(DigitalId addedOrUpdated, DigitalId removed) {
            mAddedOrUpdated = addedOrUpdated;
            mRemoved = removed;
        }

        DigitalId getAddedOrUpdatedDigitalId() {
            return mAddedOrUpdated;
        }

        DigitalId getRemovedDigitalId() {
            return mRemoved;
        }
    }

    private final E2eEncryptionService mE2eEncryptionService;
    private final List<DigitalId> mDigitalIds = new ArrayList<>();
    private final PublishSubject<DigitalIdUpdateEvent> mChangeSubject = PublishSubject.create();
    private final PublishSubject<Error> mErrorSubject = PublishSubject.create();

    DigitalIdService(UpdatesService updatesService, E2eEncryptionService e2eEncryptionService,
                     DatabaseOpener databaseOpener) {
        mE2eEncryptionService = e2eEncryptionService;
        updatesService.addChildService(this);
    }

    Observable<DigitalIdUpdateEvent> getDigitalIdUpdates() {
        return mChangeSubject;
    }

    Observable<Error> getDigitalIdUpdateErrors() {
        return mErrorSubject;
    }

    void deleteIdsForCredential(MobileCredential credential) {
        for (DigitalId digitalId : new ArrayList<>(mDigitalIds)) {
            if (digitalId.getCredentialId().equals(credential.getId())) {
                remove(digitalId);
            }
        }
    }

    @Override
    public ChildServiceType getServiceType() {
        return ChildServiceType.DIGITAL_ID;
    }

    /**
     * Returns the page's digital IDs, each with its data (decrypted when it came e2e encrypted,
     * "format" given) or, for a removal, null.
     */
    @Override
    public Object save(Database database, MobileCredential credential, MobileCredentialUpdate update) {
        List<DigitalIdUpdateEvent> saved = new ArrayList<>();
        for (DigitalIdUpdate digitalIdUpdate : update.digitalIds) {
            byte[] data = digitalIdUpdate.value;
            if (digitalIdUpdate.updateType == CloudItemUpdateType.ADD_OR_UPDATE && digitalIdUpdate.format != null) {
                try {
                    data = mE2eEncryptionService.decrypt(digitalIdUpdate.value);
                } catch (Exception | EncryptionError e) {
                    LOG.error("Failed to decrypt digital ID for credential {}", credential.getId(), e);
                    mErrorSubject.onNext(e instanceof EncryptionError ? (Error) e : new EncryptionError(e));
                    continue;
                }
            }
            DigitalId digitalId = new DigitalId(credential.getId(), digitalIdUpdate.sourceSiteFacilityId, data);
            saved.add(digitalIdUpdate.updateType == CloudItemUpdateType.ADD_OR_UPDATE
                    ? new DigitalIdUpdateEvent(digitalId, null) : new DigitalIdUpdateEvent(null, digitalId));
        }
        return saved;
    }

    @Override
    public void onAfterSave(MobileCredential credential, Object result) {
        //noinspection unchecked
        for (DigitalIdUpdateEvent event : (List<DigitalIdUpdateEvent>) result) {
            DigitalId changed = event.getAddedOrUpdatedDigitalId() != null
                    ? event.getAddedOrUpdatedDigitalId() : event.getRemovedDigitalId();
            for (DigitalId digitalId : new ArrayList<>(mDigitalIds)) {
                if (digitalId.getCredentialId().equals(changed.getCredentialId())
                        && digitalId.getFacilityId() == changed.getFacilityId()) {
                    mDigitalIds.remove(digitalId);
                    if (event.getRemovedDigitalId() != null) {
                        mChangeSubject.onNext(new DigitalIdUpdateEvent(null, digitalId));
                    }
                }
            }
            if (event.getAddedOrUpdatedDigitalId() != null) {
                mDigitalIds.add(changed);
                mChangeSubject.onNext(event);
            }
        }
    }

    /**
     * A credential the cloud no longer knows loses its digital IDs; other failures are reported.
     */
    @Override
    public void onError(MobileCredential credential, Throwable error) {
        if (error instanceof CloudNetworkConnectionError.MobileCredentialNotFound) {
            deleteIdsForCredential(credential);
        } else {
            mErrorSubject.onNext(error instanceof Error ? (Error) error : new CloudNetworkConnectionError.NetworkFailure(error));
        }
    }

    @Override
    public void onSharedCredentialsRevoked(Collection<RevokedSharedCredential> revokedCredentials) {
        for (DigitalId digitalId : new ArrayList<>(mDigitalIds)) {
            for (RevokedSharedCredential revoked : revokedCredentials) {
                if (digitalId.getCredentialId().equals(revoked.getCredentialId())
                        && digitalId.getFacilityId() == revoked.getRevokedFacilityId()) {
                    remove(digitalId);
                }
            }
        }
    }

    private void remove(DigitalId digitalId) {
        mDigitalIds.remove(digitalId);
        mChangeSubject.onNext(new DigitalIdUpdateEvent(null, digitalId));
    }
}
