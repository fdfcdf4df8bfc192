/*
 * Keeps a per-credential database queue of encrypted end-to-end updates and uploads it to the
 * cloud. queueUpdates checks the credential, encrypts each update, stores the rows, marks the
 * credential as pending and trims each update type it touched down to that type's cap. sendUpdates
 * reads that pending mark, posts rows in batches and deletes each batch once the post succeeds.
 * The in-memory pending map is shared by both paths and by the revocation listener, which deletes
 * every row of a revoked credential. Credential identifiers arrive as Base64 strings and are
 * decoded to bytes for database lookups by credential.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscriber;
import com.mellarel.rx.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service used to process e2e updates.
 */
public class E2eUpdatesService {
    private static final Logger LOG = LoggerFactory.getLogger(E2eUpdatesService.class);

    /**
     * Most rows read and posted in one request; sendUpdates repeats batches until the queue is
     * empty.
     */
    static final int BATCH_UPDATES_MAX = 100;
    /**
     * Cap on queued rows per update type for any type without an entry in mMaxUpdatesInQueue.
     */
    static final long DEFAULT_QUEUE_UPDATES_MAX = 100;

    private final DatabaseOpener mDatabaseOpener;
    private final E2eEncryptionService mE2eEncryptionService;
    private final CloudSessionFactory mCloudSessionFactory;
    private final MobileCredentialService mMobileCredentialService;
    /**
     * Caches, per credential id, whether rows are queued, so sendUpdates can skip a database read;
     * a missing key counts as false. It is read and written only through the synchronized helpers
     * at the end of the class.
     */
    private final HashMap<String, Boolean> mHasPendingUpdateForCredential;
    /**
     * Per-type queue caps that override DEFAULT_QUEUE_UPDATES_MAX; only SaltoAuditTrail has one,
     * at 300.
     */
    private final EnumMap<E2eUpdateType, Long> mMaxUpdatesInQueue;

    E2eUpdatesService(UpdatesService updatesService,
                      DatabaseOpener databaseOpener,
                      E2eEncryptionService e2eEncryptionService,
                      CloudSessionFactory cloudSessionFactory,
                      MobileCredentialService mobileCredentialService
    ) {
        mDatabaseOpener = databaseOpener;
        mE2eEncryptionService = e2eEncryptionService;
        mCloudSessionFactory = cloudSessionFactory;
        mMobileCredentialService = mobileCredentialService;
        mHasPendingUpdateForCredential = new HashMap<>();
        mMaxUpdatesInQueue = new EnumMap<>(E2eUpdateType.class);
        mMaxUpdatesInQueue.put(E2eUpdateType.SaltoAuditTrail, 300L);
        // Remove all pending updates when credential is revoked
        updatesService.mobileCredentialRevoked()
                .subscribe(new Subscriber<MobileCredential>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable error) {
                        LOG.error("Error updating e2e updates on mobile credential revoked", error);
                    }

                    @Override
                    public void onNext(MobileCredential mobileCredential) {
                        if (mobileCredential == null) {
                            return;
                        }
                        // A cap of 0 with no type filter deletes every queued row for the
                        // credential, whatever its type.
                        dropUpdates(mobileCredential.getId(), 0);
                        // Clearing the flag makes later sendUpdates calls for this id return at
                        // once without touching the database.
                        updateHasPendingE2eUpdates(mobileCredential.getId(), false);
                    }
                });
        // Seeds the pending map from the database counts of active credentials; an exception from
        // opening the database is not caught here and leaves the constructor.
        updateHasPendingE2eUpdates();
    }

    /**
     * Encrypt and queue a single update for the specified credential.
     * @param mobileCredentialId Identifier of mobile credential linked to update
     * @param update Unencrypted update
     */
    void queueUpdate(String mobileCredentialId, E2eUpdate update) {
        queueUpdates(mobileCredentialId,  Collections.singletonList(update));
    }

    /**
     * Encrypt and queue updates for the specified credential.
     * @param mobileCredentialId Identifier of mobile credential linked to updates
     * @param updates Unencrypted updates
     */
    void queueUpdates(String mobileCredentialId, List<E2eUpdate> updates) {
        MobileCredential mobileCredential;
        try {
            // The id is Base64; a decode or lookup failure discards the whole list with only a log
            // entry.
            mobileCredential = mMobileCredentialService.getMobileCredential(Util.decodeBase64(mobileCredentialId));
        } catch (Exception e) {
            LOG.error("Could not get mobile credential", e);
            return;
        }
        if (mobileCredential == null || mobileCredential.isRevoked()) {
            LOG.error("The mobile credential is missing or has been revoked, updates cannot be queued for {}", mobileCredentialId);
            return;
        }

        final HashSet<E2eUpdateType> updateTypesQueued = new HashSet<>();
        List<E2eUpdate> updatesToEncrypt = new ArrayList<>();
        for (E2eUpdate update : updates) {
            try {
                // Each update is encrypted separately
                updatesToEncrypt.add(encryptUpdate(mobileCredentialId, update));
                // The type is recorded only after encryption succeeds, so a failed update is
                // neither stored nor the cause of trimming for its type.
                updateTypesQueued.add(update.getUpdateType());
            } catch (Exception | EncryptionError e) {
                LOG.error("Could not encrypt e2eUpdate", e);
            }
        }

        // If every update fails to encrypt, the queue and the pending flag stay untouched.
        if (updatesToEncrypt.isEmpty()) {
            return;
        }

        storeUpdatesInDatabase(mobileCredentialId, updatesToEncrypt);
        // Set without checking how many rows were actually stored; sendUpdates clears it again if
        // it then finds no rows.
        updateHasPendingE2eUpdates(mobileCredentialId, true);

        // Limit queue size of updates for each update type, dropping updates if necessary
        for (E2eUpdateType updateType : updateTypesQueued) {
            try {
                // Example: 98 queued rows of a type plus 5 new ones gives 103 against the default
                // cap of 100, so dropUpdates deletes 3; for SaltoAuditTrail the cap is 300
                // instead.
                Long queueSize = mMaxUpdatesInQueue.get(updateType);
                if (queueSize == null) {
                    queueSize = DEFAULT_QUEUE_UPDATES_MAX;
                }

                List<E2eUpdate> droppedUpdates = dropUpdates(mobileCredentialId, updateType, queueSize);
                if (droppedUpdates.size() > 0) {
                    LOG.warn("Dropped {} updates of type '{}' as its limit is {}",
                            droppedUpdates.size(),
                            updateType,
                            queueSize
                    );
                }
            } catch (Exception e) {
                LOG.error("Could not drop updates for credential {} even though queue is full", mobileCredentialId, e);
            }
        }
    }

    /**
     * Send pending e2e updates, for the specific credential, to the cloud.
     * Cloud interaction is executed on the io scheduler using a subscribeOn call.
     * @param mobileCredentialId Identifier of mobile credential
     * @return Observable which emits when complete
     */
    Observable<Void> sendUpdates(String mobileCredentialId) {
        // Short-circuit when no updates queued for this credential
        if (!credentialHasPendingE2eUpdates(mobileCredentialId)) {
            // No key, or a false value, in the pending map means nothing is read from the
            // database.
            return Observable.empty();
        }

        MobileCredential mobileCredential;
        try {
            mobileCredential = mMobileCredentialService.getMobileCredential(Util.decodeBase64(mobileCredentialId));
        } catch (Exception e) {
            LOG.error("Could not get mobile credential", e);
            return Observable.empty();
        }
        if (mobileCredential == null || mobileCredential.isRevoked()) {
            return Observable.empty();
        }

        // Reads at most BATCH_UPDATES_MAX rows; a database failure also returns an empty list.
        List<Database.E2eUpdate> dbUpdates = getUpdatesFromDatabase(mobileCredentialId, BATCH_UPDATES_MAX);
        if (dbUpdates.isEmpty()) {
            // An empty read clears the pending flag, which is how the recursion below ends.
            updateHasPendingE2eUpdates(mobileCredentialId, false);
            return Observable.empty();
        }

        List<E2eUpdate> e2eUpdates = new ArrayList<>(dbUpdates.size());
        for (Database.E2eUpdate dbUpdate : dbUpdates) {
            e2eUpdates.add(new E2eUpdate(dbUpdate.updateType, dbUpdate.data));
        }

        LOG.debug("E2e updates will attempt to send for credential {}", mobileCredentialId);
        // Example: with 250 queued rows the chain posts 100, deletes them, recurses, posts 100,
        // then 50, and the fourth call finds no rows and clears the flag. Rows are deleted only
        // after the post emits, so a failed post keeps them queued for a later call.
        return sendUpdatesToCloud(mobileCredential, e2eUpdates)
                .subscribeOn(Schedulers.io())
                .flatMap(aVoid -> {
                    List<Long> updateIds = new ArrayList<>(dbUpdates.size());
                    for (Database.E2eUpdate dbUpdate : dbUpdates) {
                        updateIds.add(dbUpdate.id);
                    }
                    deleteUpdatesFromDatabase(updateIds);
                    return sendUpdates(mobileCredentialId); // recursive call
                }).onErrorResumeNext(throwable -> {
                    // Any error, including a 404 or unexpected status from the cloud, ends this
                    // credential's run as an empty completion, so callers never see it and the
                    // rows stay queued.
                    LOG.warn("E2e updates couldn't send for credential " + mobileCredentialId, throwable);
                    return Observable.empty();
                });
    }

    /**
     * Send pending e2e updates, for all credentials, to the cloud.
     * @see #sendUpdates(String)
     */
    Observable<Void> sendUpdates() {
        // Only active credentials are visited; concat runs their send chains one after another
        // rather than in parallel.
        Iterable<MobileCredential> mobileCredentials = mMobileCredentialService.getMobileCredentials(MobileCredentialFilter.ACTIVE_ONLY);
        List<Observable<Void>> sendUpdatesObservables = new ArrayList<>();
        for (MobileCredential mobileCredential : mobileCredentials) {
            sendUpdatesObservables.add(sendUpdates(mobileCredential.getId()));
        }
        return Observable.concat(sendUpdatesObservables);
    }

    private List<E2eUpdate> dropUpdates(String mobileCredentialId, long maxUpdates) {
        return dropUpdates(mobileCredentialId, null, maxUpdates);
    }

    /**
     * Deletes enough rows of the given type, or of any type when updateType is null, to bring the
     * count down to maxUpdates, and returns the deleted updates. A negative cap does nothing; a
     * database failure is logged and returns whatever was collected so far.
     */
    private List<E2eUpdate> dropUpdates(String mobileCredentialId, E2eUpdateType updateType, long maxUpdates) {
        if (maxUpdates < 0) {
            return new ArrayList<>();
        }

        byte[] mobileCredentialBytes = Util.decodeBase64(mobileCredentialId);
        List<E2eUpdate> droppedUpdates = new ArrayList<>();
        try (Database database = mDatabaseOpener.openDatabase()) {
            long currentQueueSize = updateType != null
                    ? database.getE2eUpdatesCount(mobileCredentialBytes, updateType)
                    : database.getE2eUpdatesCount(mobileCredentialBytes);

            // Example: 7 rows with a cap of 5 gives 2 to drop; 3 rows with a cap of 5 gives -2 and
            // nothing is deleted.
            long numUpdatesToDrop = currentQueueSize - maxUpdates;
            if (numUpdatesToDrop > 0) {
                List<Long> droppedUpdateIds = new ArrayList<>((int) numUpdatesToDrop);

                List<Database.E2eUpdate> droppedUpdatesInDb;
                if (updateType != null) {
                    // Which rows the limited query returns, and so which ones are dropped, is
                    // decided by the Database query.
                    droppedUpdatesInDb = database.getE2eUpdates(mobileCredentialBytes, updateType, numUpdatesToDrop);
                } else {
                    droppedUpdatesInDb = database.getE2eUpdates(mobileCredentialBytes, numUpdatesToDrop);
                }
                for (Database.E2eUpdate update : droppedUpdatesInDb) {
                    droppedUpdates.add(new E2eUpdate(update.updateType, update.data));
                    droppedUpdateIds.add(update.id);
                }
                database.deleteE2eUpdates(droppedUpdateIds);
                LOG.debug("Dropped {} e2e updates in db of type {} for credential {}", numUpdatesToDrop, updateType, mobileCredentialId);
            }
        } catch (Exception e) {
            LOG.error("Failed to access e2e updates linked to mobile credential {}", mobileCredentialId, e);
        }
        return droppedUpdates;
    }

    private E2eUpdate encryptUpdate(String mobileCredentialId, E2eUpdate update) throws Exception, EncryptionError {
        // Empty payloads are stored as they are, without calling the encryption service.
        if (update.getData().length == 0) {
            return new E2eUpdate(update.getUpdateType(), update.getData());
        }
        byte[] encryptedData = mE2eEncryptionService.encryptForSite(mobileCredentialId, update.getData());
        return new E2eUpdate(update.getUpdateType(), encryptedData);
    }

    /**
     * Opens one database for the whole list; a failing row is skipped by storeUpdateInDatabase and
     * the rest are still written.
     */
    private void storeUpdatesInDatabase(String mobileCredentialId, List<E2eUpdate> e2eUpdates) {
        try (Database database = mDatabaseOpener.openDatabase()) {
            int numUpdatesStored = 0;
            for (E2eUpdate e2eUpdate : e2eUpdates) {
                boolean isStored = storeUpdateInDatabase(database, mobileCredentialId, e2eUpdate);
                if (isStored) {
                    numUpdatesStored++;
                }
            }
            LOG.debug("Stored {} e2e updates in db", numUpdatesStored);
        } catch (Exception e) {
            LOG.error("Failed to store e2e updates linked to mobile credential {}", mobileCredentialId, e);
        }
    }

    private boolean storeUpdateInDatabase(Database database, String mobileCredentialId, E2eUpdate e2eUpdate) {
        try {
            database.addE2eUpdate(Util.decodeBase64(mobileCredentialId), e2eUpdate.getUpdateType(), e2eUpdate.getData());
            return true;
        } catch (Exception e) {
            LOG.error("Error storing e2e update", e);
            return false;
        }
    }

    private List<Database.E2eUpdate> getUpdatesFromDatabase(String mobileCredentialId, int numUpdates) {
        try (Database database = mDatabaseOpener.openDatabase()) {
            return database.getE2eUpdates(Util.decodeBase64(mobileCredentialId), numUpdates);
        } catch (Exception e) {
            LOG.error("Count not get updates from database for credential {}", mobileCredentialId);
            return new ArrayList<>();
        }
    }

    private void deleteUpdatesFromDatabase(List<Long> updateIds) {
        // Avoids opening the database when there is nothing to delete.
        if (updateIds.isEmpty()) {
            return;
        }

        try (Database database = mDatabaseOpener.openDatabase()) {
            database.deleteE2eUpdates(updateIds);
        } catch (Exception e) {
            LOG.error("Count not delete {} e2e updates from database", updateIds.size());
        }
    }

    /**
     * Opens a cloud session for the credential and posts all given updates as one JSON body
     * holding each updateType name and its Base64 data.
     */
    private Observable<Void> sendUpdatesToCloud(final MobileCredential mc, final List<E2eUpdate> e2eUpdates) {
        // NOTE - If this method is called on the main thread, the request must be made on a different thread
        return mCloudSessionFactory.create(mc).flatMap(cloudSession -> {
            LOG.debug("Sending e2e updates");
            if (!e2eUpdates.iterator().hasNext()) {
                // No updates were provided
                return Observable.just(null);
            }
            MobileCredentialSession session = cloudSession.getEntrypoint();
            // A missing updates link, like an empty list or a JSON build failure, emits a null
            // item that counts as success, so sendUpdates deletes the batch.
            if (session.e2e == null || session.e2e.updates == null) {
                LOG.info("E2e updates not supported");
                return Observable.just(null);
            }
            Link updatesLink = session.e2e.updates;
            JSONObject body;
            try {
                JSONArray array = new JSONArray();
                for (E2eUpdate e2eUpdate : e2eUpdates) {
                    array.put(new JSONObject()
                            .put("updateType", e2eUpdate.getUpdateType().name())
                            .put("data", Util.encodeBase64(e2eUpdate.getData())));
                }
                body = new JSONObject().put("updates", array);
            } catch (Exception e) {
                LOG.error("Could not build e2e update JSON object", e);
                return Observable.just(null);
            }
            return sendE2eUpdatesToCloudInternal(cloudSession, updatesLink.href, body);
        });
    }

    /**
     * Statuses 200 and 204 emit one null item; 404 and every other status become errors, which
     * sendUpdates swallows.
     */
    private Observable<Void> sendE2eUpdatesToCloudInternal(CloudSession cloudSession, URI sendUpdatesUrl, JSONObject body) {
        return cloudSession.post(sendUpdatesUrl, body).flatMap(response -> {
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_NO_CONTENT:
                    return Observable.just(null);
                case HttpURLConnection.HTTP_NOT_FOUND:
                    return Observable.error(new CloudNetworkConnectionError.MobileCredentialNotFound());
                default:
                    return Observable.error(new CloudNetworkConnectionError.UnexpectedStatusCode(response.getStatusCode()));
            }
        });
    }

    /**
     * Runs once from the constructor; credentials with no rows are stored as false rather than
     * left out of the map.
     */
    private void updateHasPendingE2eUpdates() {
        Iterable<MobileCredential> mobileCredentials = mMobileCredentialService.getMobileCredentials(MobileCredentialFilter.ACTIVE_ONLY);
        try (Database database = mDatabaseOpener.openDatabase()) {
            for (MobileCredential mobileCredential : mobileCredentials) {
                long numUpdates = database.getE2eUpdatesCount(Util.decodeBase64(mobileCredential.getId()));
                updateHasPendingE2eUpdates(mobileCredential.getId(), numUpdates > 0);
            }
        }
    }

    /**
     * Synchronized with the reader below because the recursive sendUpdates step runs on the io
     * scheduler, not the caller's thread.
     */
    private synchronized void updateHasPendingE2eUpdates(String mobileCredentialId, boolean hasPendingE2eUpdate) {
        mHasPendingUpdateForCredential.put(mobileCredentialId, hasPendingE2eUpdate);
    }

    private synchronized boolean credentialHasPendingE2eUpdates(String mobileCredentialId) {
        return mHasPendingUpdateForCredential.containsKey(mobileCredentialId)
                && Boolean.TRUE.equals(mHasPendingUpdateForCredential.get(mobileCredentialId));
    }
}
