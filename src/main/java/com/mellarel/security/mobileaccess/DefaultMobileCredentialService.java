/*
 * Reads and writes mobile-credential records through a database opened per call and closed by
 * try-with-resources, turning each record into a DefaultMobileCredential with a Base64 id.
 * Registration inserts the record before the FIDO registration runs, and setSessionUriById later
 * rewrites it with the session link. Deletion, session updates and revocation republish the active
 * facility ids on a behavior subject, so a new subscriber gets the current set at once. As a child
 * of the updates service, it turns each update page's deleted shared credentials into a revoked
 * list, emitted after saving, and marks a credential revoked on a not-found error.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.BehaviorSubject;
import com.mellarel.rx.subjects.PublishSubject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The mobile credentials of this device, kept in the database. Registering stores the credential
 * (its session link follows once the cloud accepted the registration) and registers its FIDO key;
 * deleting removes both. A credential the cloud no longer knows is marked revoked.
 */
class DefaultMobileCredentialService implements MobileCredentialService, ChildUpdateServiceDelegate {
    private final FidoService mFidoService;
    private final DatabaseOpener mDatabaseOpener;
    /**
     * Seeded from the database at construction and republished after deletion, session updates and
     * revocation.
     */
    private final BehaviorSubject<int[]> mFacilityIds;
    /**
     * As a publish subject, it does not replay: revocations emitted before a subscriber joins are
     * lost to that subscriber.
     */
    private final PublishSubject<Collection<RevokedSharedCredential>> mSharedCredentialsRevoked = PublishSubject.create();

    DefaultMobileCredentialService(FidoService fidoService, DatabaseOpener databaseOpener) {
        mFidoService = fidoService;
        mDatabaseOpener = databaseOpener;
        mFacilityIds = BehaviorSubject.create(getRegisteredFacilityIds());
    }

    private static MobileCredential toCredential(Database.MobileCredential record) {
        // Each conversion gets a new empty revoked-shared list. A null session link stays null
        // instead of going through URI.create.
        return new DefaultMobileCredential(Util.encodeBase64(record.id), record.facilityId, record.name,
                record.sessionUri == null ? null : URI.create(record.sessionUri), record.registeredOn,
                record.isSecondFactor, record.extraData, record.revoked, new ArrayList<>(0));
    }

    @Override
    public Collection<MobileCredential> getMobileCredentials(MobileCredentialFilter filter) {
        List<MobileCredential> credentials = new ArrayList<>();
        try (Database database = mDatabaseOpener.openDatabase()) {
            for (Database.MobileCredential record : database.getMobileCredentials()) {
                // Any filter other than INCLUDE_REVOKED, including ACTIVE_ONLY, skips revoked
                // records.
                if (filter == MobileCredentialFilter.INCLUDE_REVOKED || !record.revoked) {
                    credentials.add(toCredential(record));
                }
            }
        }
        return credentials;
    }

    @Override
    public MobileCredential getMobileCredential(byte[] credentialId) {
        try (Database database = mDatabaseOpener.openDatabase()) {
            Database.MobileCredential record = database.getMobileCredential(credentialId);
            // Null when no record has that id.
            return record == null ? null : toCredential(record);
        }
    }

    @Override
    public boolean isCredentialRegisteredForFacilityId(int facilityCode) {
        // Reads the database afresh on each call instead of using the subject's cached value.
        return ArrayUtils.contains(getRegisteredFacilityIds(), facilityCode);
    }

    /**
     * @return The facilities of the active credentials, each once.
     */
    @Override
    public int[] getRegisteredFacilityIds() {
        // LinkedHashSet drops duplicate facilities and keeps first-seen order. Example: active
        // credentials for facilities 7, 3, 7 give [7, 3].
        Set<Integer> ids = new LinkedHashSet<>();
        for (MobileCredential credential : getMobileCredentials(MobileCredentialFilter.ACTIVE_ONLY)) {
            ids.add(credential.getFacilityId());
        }
        int[] result = new int[ids.size()];
        int i = 0;
        for (int id : ids) {
            result[i++] = id;
        }
        return result;
    }

    @Override
    public Observable<Void> deleteMobileCredential(MobileCredential credential) {
        // Credential ids are Base64 text in the model and raw bytes in the database, so the id is
        // decoded before delegating.
        return deleteMobileCredential(Util.decodeBase64(credential.getId()));
    }

    /**
     * Deregisters the credential's FIDO keys, then removes it; it is removed even when the FIDO
     * client cannot deregister (its keys are of no use without the credential).
     */
    @Override
    public Observable<Void> deleteMobileCredential(byte[] credentialId) {
        // Any deregistration error is replaced by one null item. lastOrDefault then reduces
        // whatever deregister emits to exactly one item, so the database step runs once whether
        // deregistration emitted nothing, several items or failed. Nothing happens until the
        // result is subscribed.
        return mFidoService.deregister(credentialId)
                .onErrorResumeNext(error -> Observable.just(null))
                .lastOrDefault(null)
                .map(ignored -> {
                    try (Database database = mDatabaseOpener.openDatabase()) {
                        // The FIDO record is removed first, then the credential, within one open
                        // database.
                        database.deleteFidoCredential(credentialId);
                        database.deleteMobileCredential(credentialId);
                    }
                    // Recomputed after the database is closed, since getRegisteredFacilityIds
                    // opens its own.
                    mFacilityIds.onNext(getRegisteredFacilityIds());
                    return null;
                });
    }

    @Override
    public Observable<Void> setSessionUriById(byte[] id, URI sessionUri) {
        // defer postpones the database read and write until subscription and repeats them for each
        // subscriber.
        return Observable.defer(() -> {
            try (Database database = mDatabaseOpener.openDatabase()) {
                Database.MobileCredential record = database.getMobileCredential(id);
                if (record == null) {
                    // An unknown id fails the observable rather than throwing, and the facility
                    // ids are not republished.
                    return Observable.error(new CloudNetworkConnectionError.MobileCredentialNotFound());
                }
                // Written back under the same id with every field copied except the new session
                // link.
                database.addMobileCredential(new Database.MobileCredential(record.id, record.facilityId, record.name,
                        sessionUri.toString(), record.registeredOn, record.isSecondFactor, record.extraData, record.revoked));
            }
            mFacilityIds.onNext(getRegisteredFacilityIds());
            return Observable.just(null);
        });
    }

    @Override
    public Observable<int[]> registeredFacilityIdsChanged() {
        return mFacilityIds.asObservable();
    }

    /**
     * Stores the invited credential and registers its FIDO key.
     *
     * @return The registration body for the cloud: {"registrationResponse": [UAF registration responses]}.
     */
    @Override
    public Observable<JSONObject> registerCredential(InvitationResponse invitationResponse,
                                                     SecondFactorAuthenticationType authType) {
        // The record is written at call time, before anything subscribes, with no session link and
        // not revoked.
        final byte[] credentialId = Util.decodeBase64(invitationResponse.getId());
        try (Database database = mDatabaseOpener.openDatabase()) {
            database.addMobileCredential(new Database.MobileCredential(credentialId, invitationResponse.getFacilityId(),
                    invitationResponse.getFacilityName(), null, new Date(), invitationResponse.isSecondFactor(), null, false));
        }
        // register may emit several responses. toList collects all of them, so one body carries
        // every response in order.
        return mFidoService.register(credentialId, invitationResponse.getFacilityName(),
                        invitationResponse.getRegistrationRequests(), authType)
                .map(FidoRegistrationResponse::toJson)
                .toList()
                .map(responses -> {
                    try {
                        return new JSONObject().put("registrationResponse", new JSONArray(responses));
                    } catch (JSONException e) {
                        // A JSON failure becomes a FatalError, which ends the observable with an
                        // error.
                        throw new FatalError("Can't build the registration body", e);
                    }
                });
    }

    @Override
    public Observable<Collection<RevokedSharedCredential>> sharedCredentialsRevoked() {
        return mSharedCredentialsRevoked;
    }

    @Override
    public ChildServiceType getServiceType() {
        return ChildServiceType.SHARED_CREDENTIALS;
    }

    /**
     * @return The shared credentials the page reports revoked.
     */
    @Override
    public Object save(Database database, MobileCredential credential, MobileCredentialUpdate update) {
        // Example: a page with one DELETE item that has a credential id and one DELETE item
        // without one yields a one-element list. The list, possibly empty, comes back through
        // onAfterSave.
        List<RevokedSharedCredential> revoked = new ArrayList<>();
        for (SharedCredentialUpdate sharedCredential : update.sharedCredentials) {
            // Only deletions that name a credential count. Other update types and deletions
            // without an id are ignored.
            if (sharedCredential.updateType == CloudItemUpdateType.DELETE && sharedCredential.credentialId != null) {
                revoked.add(new RevokedSharedCredential(sharedCredential.credentialId, sharedCredential.revokedFacilityId));
            }
        }
        return revoked;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAfterSave(MobileCredential credential, Object result) {
        // The cast holds because save in this class always returns such a list.
        List<RevokedSharedCredential> revoked = (List<RevokedSharedCredential>) result;
        // An empty result emits nothing, so subscribers see only real revocations, and the list
        // they receive is read-only.
        if (!revoked.isEmpty()) {
            mSharedCredentialsRevoked.onNext(Collections.unmodifiableList(revoked));
        }
    }

    /**
     * A credential the cloud no longer knows is kept, marked revoked.
     */
    @Override
    public void onError(MobileCredential credential, Throwable error) {
        // Errors other than not-found change nothing here.
        if (error instanceof CloudNetworkConnectionError.MobileCredentialNotFound) {
            try (Database database = mDatabaseOpener.openDatabase()) {
                Database.MobileCredential record = database.getMobileCredential(Util.decodeBase64(credential.getId()));
                if (record != null) {
                    // Rewritten unchanged except for revoked, so the credential drops out of
                    // ACTIVE_ONLY results and the facility ids.
                    database.addMobileCredential(new Database.MobileCredential(record.id, record.facilityId, record.name,
                            record.sessionUri, record.registeredOn, record.isSecondFactor, record.extraData, true));
                }
            }
            // Republishes even when the record was already gone.
            mFacilityIds.onNext(getRegisteredFacilityIds());
        }
    }

    @Override
    public void onSharedCredentialsRevoked(Collection<RevokedSharedCredential> revokedSharedCredentials) {
    }
}
