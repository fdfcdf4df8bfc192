package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.exceptions.Exceptions;
import com.mellarel.rx.subjects.PublishSubject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The credentials registered on this device, kept in the database with their FIDO keys (which
 * the FIDO service files under the credential id). As an update child it keeps the sites a
 * credential is shared with (in memory: a sync after a restart reads the update pages from the
 * start again), and marks a credential the cloud no longer knows as revoked.
 */
class DefaultMobileCredentialService implements MobileCredentialService, ChildUpdateServiceDelegate {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultMobileCredentialService.class);

    private final FidoService mFidoService;
    private final DatabaseOpener mDatabaseOpener;
    private final PublishSubject<int[]> mFacilityIdsChanged = PublishSubject.create();
    private final PublishSubject<Collection<RevokedSharedCredential>> mSharedCredentialsRevoked = PublishSubject.create();
    private final Map<String, Set<Integer>> mSharedFacilityIds = new HashMap<>();

    DefaultMobileCredentialService(FidoService fidoService, DatabaseOpener databaseOpener) {
        mFidoService = fidoService;
        mDatabaseOpener = databaseOpener;
    }

    @Override
    public Collection<MobileCredential> getMobileCredentials(MobileCredentialFilter filter) {
        List<MobileCredential> credentials = new ArrayList<>();
        try (Database database = mDatabaseOpener.openDatabase()) {
            for (Database.MobileCredential record : database.getMobileCredentials()) {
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
            return record != null ? toCredential(record) : null;
        }
    }

    @Override
    public boolean isCredentialRegisteredForFacilityId(int facilityCode) {
        for (int facilityId : getRegisteredFacilityIds()) {
            if (facilityId == facilityCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sites of the active credentials, each once: the registering site and the sites sharing
     * the credential.
     */
    @Override
    public int[] getRegisteredFacilityIds() {
        Set<Integer> facilityIds = new LinkedHashSet<>();
        for (MobileCredential credential : getMobileCredentials(MobileCredentialFilter.ACTIVE_ONLY)) {
            facilityIds.add(credential.getFacilityId());
            facilityIds.addAll(((DefaultMobileCredential) credential).getSharedFacilityIds());
        }
        int[] out = new int[facilityIds.size()];
        int i = 0;
        for (int facilityId : facilityIds) {
            out[i++] = facilityId;
        }
        return out;
    }

    /**
     * Removes the credential's FIDO keys, then the credential.
     */
    @Override
    public Observable<Void> deleteMobileCredential(byte[] credentialId) {
        return mFidoService.deregister(credentialId)
                .toList()
                .map(done -> {
                    try (Database database = mDatabaseOpener.openDatabase()) {
                        database.deleteMobileCredential(credentialId);
                    }
                    mFacilityIdsChanged.onNext(getRegisteredFacilityIds());
                    return (Void) null;
                });
    }

    @Override
    public Observable<Void> deleteMobileCredential(MobileCredential credential) {
        return deleteMobileCredential(Util.decodeBase64(credential.getId()));
    }

    @Override
    public Observable<Void> setSessionUriById(byte[] id, URI sessionUri) {
        return Observable.fromCallable(() -> {
            try (Database database = mDatabaseOpener.openDatabase()) {
                Database.MobileCredential record = database.getMobileCredential(id);
                database.addMobileCredential(new Database.MobileCredential(record.id, record.facilityId, record.name,
                        sessionUri.toString(), record.registeredOn, record.isSecondFactor, record.extraData,
                        record.revoked));
            }
            return null;
        });
    }

    @Override
    public Observable<int[]> registeredFacilityIdsChanged() {
        return mFacilityIdsChanged;
    }

    /**
     * Registers FIDO keys for the invitation's requests (filed under the credential id), stores the
     * credential, and gives the registration body for the cloud: {"registrationResponse": [UAF
     * registration responses]}.
     */
    @Override
    public Observable<JSONObject> registerCredential(InvitationResponse invitationResponse,
                                                     SecondFactorAuthenticationType authType) {
        final byte[] credentialId = Util.decodeBase64(invitationResponse.getId());
        return mFidoService.register(credentialId, invitationResponse.getFacilityName(),
                invitationResponse.getRegistrationRequests(), authType)
                .toList()
                .map(responses -> {
                    try (Database database = mDatabaseOpener.openDatabase()) {
                        database.addMobileCredential(new Database.MobileCredential(credentialId,
                                invitationResponse.getFacilityId(), invitationResponse.getFacilityName(), null,
                                new Date(), invitationResponse.isSecondFactor(), null, false));
                    }
                    mFacilityIdsChanged.onNext(getRegisteredFacilityIds());
                    JSONArray registrations = new JSONArray();
                    for (FidoRegistrationResponse response : responses) {
                        registrations.put(response.toJson());
                    }
                    try {
                        return new JSONObject().put("registrationResponse", registrations);
                    } catch (JSONException e) {
                        throw Exceptions.propagate(e);
                    }
                });
    }

    @Override
    public Observable<Collection<RevokedSharedCredential>> sharedCredentialsRevoked() {
        return mSharedCredentialsRevoked;
    }

    @Override
    public ChildServiceType getServiceType() {
        return ChildServiceType.MOBILE_CREDENTIAL;
    }

    /**
     * Applies the page's shared-credential updates; returns the revocations made, or null when
     * the sites sharing the credential did not change.
     */
    @Override
    public Object save(Database database, MobileCredential credential, MobileCredentialUpdate update) {
        if (update.sharedCredentials.isEmpty()) {
            return null;
        }
        List<RevokedSharedCredential> revoked = new ArrayList<>();
        synchronized (mSharedFacilityIds) {
            Set<Integer> shared = mSharedFacilityIds.get(credential.getId());
            if (shared == null) {
                shared = new LinkedHashSet<>();
                mSharedFacilityIds.put(credential.getId(), shared);
            }
            for (SharedCredentialUpdate sharedCredential : update.sharedCredentials) {
                if (sharedCredential.updateType == CloudItemUpdateType.ADD_OR_UPDATE) {
                    shared.add(sharedCredential.facilityId);
                } else if (shared.remove(sharedCredential.facilityId)) {
                    revoked.add(new RevokedSharedCredential(credential.getId(), sharedCredential.facilityId));
                }
            }
        }
        return revoked;
    }

    @Override
    public void onAfterSave(MobileCredential credential, Object result) {
        //noinspection unchecked
        List<RevokedSharedCredential> revoked = (List<RevokedSharedCredential>) result;
        if (revoked == null) {
            return;
        }
        mFacilityIdsChanged.onNext(getRegisteredFacilityIds());
        if (!revoked.isEmpty()) {
            mSharedCredentialsRevoked.onNext(revoked);
        }
    }

    /**
     * A credential the cloud no longer knows is kept, marked revoked.
     */
    @Override
    public void onError(MobileCredential credential, Throwable error) {
        if (error instanceof CloudNetworkConnectionError.MobileCredentialNotFound) {
            LOG.info("Mobile credential {} is no longer known to the cloud: revoked", credential.getId());
            try (Database database = mDatabaseOpener.openDatabase()) {
                Database.MobileCredential record = database.getMobileCredential(Util.decodeBase64(credential.getId()));
                if (record != null) {
                    database.addMobileCredential(new Database.MobileCredential(record.id, record.facilityId,
                            record.name, record.sessionUri, record.registeredOn, record.isSecondFactor,
                            record.extraData, true));
                }
            }
            mFacilityIdsChanged.onNext(getRegisteredFacilityIds());
        }
    }

    @Override
    public void onSharedCredentialsRevoked(Collection<RevokedSharedCredential> revokedCredentials) {
        // the revocations come from this service
    }

    private MobileCredential toCredential(Database.MobileCredential record) {
        String id = Util.encodeBase64(record.id);
        List<Integer> shared;
        synchronized (mSharedFacilityIds) {
            shared = new ArrayList<>(mSharedFacilityIds.getOrDefault(id, new LinkedHashSet<>()));
        }
        return new DefaultMobileCredential(id, record.facilityId, record.name,
                record.sessionUri != null ? URI.create(record.sessionUri) : null, record.registeredOn,
                record.isSecondFactor, record.extraData, record.revoked, shared);
    }
}
