/*
 * Keeps an in-memory list of digital ids, fed by the updates service that this registers with. For
 * each credential update, save replaces or removes entries by id, decrypting end-to-end encrypted
 * values, and returns an event. onAfterSave publishes that event only when it holds a change.
 * Decryption failures and other errors go to a separate error stream, except for a credential the
 * cloud no longer knows; that one's ids are dropped and announced as removed.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The digital ids the cloud's updates carry, decrypted, kept for the running app.
 */
class DigitalIdService implements ChildUpdateServiceDelegate {
    private final E2eEncryptionService mE2eEncryptionService;
    /**
     * Lives only in memory, so it starts empty on each construction and fills only from later
     * updates.
     */
    private final List<DigitalId> mDigitalIds = new ArrayList<>();
    private final PublishSubject<DigitalIdUpdateEvent> mChangeSubject = PublishSubject.create();
    private final PublishSubject<Error> mErrorSubject = PublishSubject.create();

    /** Digital ids added or changed, and the ids of those removed. */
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

    DigitalIdService(UpdatesService updatesService, E2eEncryptionService e2eEncryptionService, DatabaseOpener databaseOpener) {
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
        // Iterates over a copy so entries can be removed from the live list during the loop.
        for (DigitalId digitalId : new ArrayList<>(mDigitalIds)) {
            if (digitalId.getCredentialId().equals(credential.getId())) {
                mDigitalIds.remove(digitalId);
                removed.add(digitalId.getId());
            }
        }
        // Nothing is published when the credential had no ids, so subscribers see only real
        // removals.
        if (!removed.isEmpty()) {
            mChangeSubject.onNext(new DigitalIdUpdateEvent(new ArrayList<>(), removed));
        }
    }

    @Override
    public ChildServiceType getServiceType() {
        return ChildServiceType.DIGITAL_ID;
    }

    @Override
    public Object save(Database database, MobileCredential credential, MobileCredentialUpdate update) {
        List<DigitalId> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (DigitalIdUpdate digitalIdUpdate : update.digitalIds) {
            // An update without an id cannot be matched to an entry and is skipped.
            if (digitalIdUpdate.id == null) {
                continue;
            }
            // Any earlier entry with the same id for this credential is dropped first, so an
            // update replaces it instead of adding a duplicate.
            for (DigitalId existing : new ArrayList<>(mDigitalIds)) {
                if (existing.getId().equals(digitalIdUpdate.id) && existing.getCredentialId().equals(credential.getId())) {
                    mDigitalIds.remove(existing);
                }
            }
            // A DELETE is reported as removed even if no matching entry existed.
            if (digitalIdUpdate.updateType == CloudItemUpdateType.DELETE) {
                removed.add(digitalIdUpdate.id);
                continue;
            }
            try {
                // Only a value that carries a format is decrypted; without a format the raw value,
                // possibly null, is kept as it is.
                byte[] data = digitalIdUpdate.format != null && digitalIdUpdate.value != null
                        ? mE2eEncryptionService.decrypt(digitalIdUpdate.value) : digitalIdUpdate.value;
                DigitalId digitalId = new DigitalId(credential.getId(), digitalIdUpdate.id, data);
                mDigitalIds.add(digitalId);
                added.add(digitalId);
            } catch (EncryptionError e) {
                // A failed item is reported and skipped while the rest of the batch continues.
                onError(credential, e);
            }
        }
        return new DigitalIdUpdateEvent(added, removed);
    }

    @Override
    public void onAfterSave(MobileCredential credential, Object result) {
        DigitalIdUpdateEvent event = (DigitalIdUpdateEvent) result;
        // Empty events are dropped, so an update carrying no digital ids stays silent.
        if (!event.getAddedOrUpdatedDigitalId().isEmpty() || !event.getRemovedDigitalId().isEmpty()) {
            mChangeSubject.onNext(event);
        }
    }

    @Override
    public void onError(MobileCredential credential, Throwable error) {
        if (error instanceof CloudNetworkConnectionError.MobileCredentialNotFound) {
            deleteIdsForCredential(credential);
            return;
        }
        // Errors that are not already an Error reach subscribers wrapped in an EncryptionError.
        mErrorSubject.onNext(error instanceof Error ? (Error) error : new EncryptionError(error));
    }

    @Override
    public void onSharedCredentialsRevoked(Collection<RevokedSharedCredential> revokedSharedCredentials) {
    }
}
