package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the digital IDs the cloud's update pages carry, by their id, and reports each page's
 * changes.
 */
class DigitalIdService implements ChildUpdateServiceDelegate {
    private static final Logger LOG = LoggerFactory.getLogger(DigitalIdService.class);

    /** Digital IDs added or changed, and the ids of those removed. */
    static class DigitalIdUpdateEvent {
        private final List<DigitalId> mAddedOrUpdated;
        private final List<String> mRemoved;

        DigitalIdUpdateEvent(List<DigitalId> addedOrUpdated, List<String> removed) {
            mAddedOrUpdated = addedOrUpdated;
            mRemoved = removed;
        }

        List<DigitalId> getAddedOrUpdatedDigitalId() {
            return mAddedOrUpdated;
        }

        List<String> getRemovedDigitalId() {
            return mRemoved;
        }
    }

    private final E2eEncryptionService mE2eEncryptionService;
    private final Map<String, DigitalId> mDigitalIds = new LinkedHashMap<>();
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
        List<String> removed = new ArrayList<>();
        for (DigitalId digitalId : new ArrayList<>(mDigitalIds.values())) {
            if (digitalId.getCredentialId().equals(credential.getId())) {
                mDigitalIds.remove(digitalId.getId());
                removed.add(digitalId.getId());
            }
        }
        if (!removed.isEmpty()) {
            mChangeSubject.onNext(new DigitalIdUpdateEvent(new ArrayList<>(), removed));
        }
    }

    @Override
    public ChildServiceType getServiceType() {
        return ChildServiceType.DIGITAL_ID;
    }

    /**
     * Returns the page's changes: the digital IDs added or changed, their data decrypted when they
     * came e2e encrypted ("format" given), and the ids removed.
     */
    @Override
    public Object save(Database database, MobileCredential credential, MobileCredentialUpdate update) {
        List<DigitalId> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (DigitalIdUpdate digitalIdUpdate : update.digitalIds) {
            if (digitalIdUpdate.updateType == CloudItemUpdateType.DELETE) {
                removed.add(digitalIdUpdate.id);
                continue;
            }
            byte[] data = digitalIdUpdate.value;
            if (digitalIdUpdate.format != null) {
                try {
                    data = mE2eEncryptionService.decrypt(digitalIdUpdate.value);
                } catch (Exception | EncryptionError e) {
                    LOG.error("Failed to decrypt digital ID for credential {}", credential.getId(), e);
                    mErrorSubject.onNext(e instanceof EncryptionError ? (Error) e : new EncryptionError(e));
                    continue;
                }
            }
            added.add(new DigitalId(credential.getId(), digitalIdUpdate.id, data));
        }
        return new DigitalIdUpdateEvent(added, removed);
    }

    @Override
    public void onAfterSave(MobileCredential credential, Object result) {
        DigitalIdUpdateEvent event = (DigitalIdUpdateEvent) result;
        if (event.getAddedOrUpdatedDigitalId().isEmpty() && event.getRemovedDigitalId().isEmpty()) {
            return;
        }
        for (String id : event.getRemovedDigitalId()) {
            mDigitalIds.remove(id);
        }
        for (DigitalId digitalId : event.getAddedOrUpdatedDigitalId()) {
            mDigitalIds.put(digitalId.getId(), digitalId);
        }
        mChangeSubject.onNext(event);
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
        // a digital ID belongs to its credential, not to a site sharing it
    }
}
