/*
 * Drives cloud synchronization. notifySyncRequired starts one sync per active credential that has
 * a session link, merges them, and then updates the cloud error flag and the last-updated time.
 * Each sync opens a cloud session and walks the update pages recursively. Every page is saved by
 * all registered children inside one database, and each child's onAfterSave then gets its own
 * result. Failures are logged and forwarded to every child, and a not-found failure also announces
 * the credential as revoked. Shared-credential revocations from the credential service are relayed
 * to all children.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.BehaviorSubject;
import com.mellarel.rx.subjects.PublishSubject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls each active credential's update pages from the cloud and hands every page to the child
 * services. Paging starts at the entrypoint's updates link, or where the last sync of the
 * credential ended, and follows "next" until a page brings no items; that page's next link is
 * where the following sync starts.
 */
class DefaultUpdatesService implements UpdatesService {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultUpdatesService.class);

    private final MobileCredentialService mMobileCredentialService;
    private final CloudSessionFactory mCloudSessionFactory;
    private final DatabaseOpener mDatabaseOpener;
    /**
     * Copy-on-write, so children can be added or removed while a page is being saved or an error
     * forwarded, without disturbing the iteration in progress.
     */
    private final List<ChildUpdateServiceDelegate> mChildServices = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the credential's Base64 id. Every read and write synchronizes on the map itself.
     */
    private final Map<String, Link> mNextLinks = new HashMap<>();
    /**
     * Starts false. The behavior subject keeps the latest value, which hasCloudConnectionError
     * reads.
     */
    private final BehaviorSubject<Boolean> mCloudConnectionError = BehaviorSubject.create(false);
    private final PublishSubject<MobileCredential> mCredentialRevoked = PublishSubject.create();
    /**
     * Null until the first fully successful sync. It is volatile, so other threads see the latest
     * write.
     */
    private volatile Date mLastUpdatedTime;

    DefaultUpdatesService(MobileCredentialService mobileCredentialService,
                          CloudSessionFactory cloudSessionFactory,
                          DatabaseOpener databaseOpener) {
        mMobileCredentialService = mobileCredentialService;
        mCloudSessionFactory = cloudSessionFactory;
        mDatabaseOpener = databaseOpener;
        // Relays to the children registered when each emission arrives, not to those present at
        // construction.
        mobileCredentialService.sharedCredentialsRevoked().subscribe(revoked -> {
            for (ChildUpdateServiceDelegate child : mChildServices) {
                child.onSharedCredentialsRevoked(revoked);
            }
        });
    }

    /**
     * Syncs every active credential; emits once (null) when all are synced, or the first failure
     * once all have finished.
     */
    @Override
    public Observable<Void> notifySyncRequired() {
        List<Observable<Void>> syncs = new ArrayList<>();
        for (MobileCredential credential : mMobileCredentialService.getMobileCredentials(MobileCredentialFilter.ACTIVE_ONLY)) {
            // Credentials without a session link are skipped.
            if (credential.getSessionUri() != null) {
                syncs.add(sync(credential));
            }
        }
        // mergeDelayError lets every sync finish before an error is reported, and toList turns
        // completion into a single item. With no eligible credentials the list is empty, so the
        // flag is cleared and the time updated at once.
        return Observable.mergeDelayError(syncs)
                .toList()
                .map(done -> (Void) null)
                .doOnNext(done -> {
                    mLastUpdatedTime = new Date();
                    mCloudConnectionError.onNext(false);
                })
                .doOnError(e -> mCloudConnectionError.onNext(!(e instanceof CloudNetworkConnectionError.MobileCredentialNotFound)));
    }

    private Observable<Void> sync(MobileCredential credential) {
        return mCloudSessionFactory.create(credential)
                .flatMap(session -> {
                    Link start;
                    synchronized (mNextLinks) {
                        start = mNextLinks.get(credential.getId());
                    }
                    // A remembered link resumes where the previous sync stopped. Otherwise paging
                    // starts at the entrypoint's updates link.
                    return pages(session, start != null ? start : session.getEntrypoint().updates);
                })
                .doOnError(e -> {
                    LOG.warn("Updates for credential {} failed", credential.getId(), e);
                    for (ChildUpdateServiceDelegate child : mChildServices) {
                        child.onError(credential, e);
                    }
                    if (e instanceof CloudNetworkConnectionError.MobileCredentialNotFound) {
                        mCredentialRevoked.onNext(credential);
                    }
                });
    }

    private Observable<Void> pages(CloudSession session, Link link) {
        return session.get(link.href).flatMap(response -> {
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // On 401 the session is recreated and the same page requested again with the
                    // new session.
                    return session.recreate().flatMap(newSession -> pages(newSession, link));
                case HttpURLConnection.HTTP_NOT_FOUND:
                    return Observable.error(new CloudNetworkConnectionError.MobileCredentialNotFound());
                default:
                    return Observable.error(new CloudNetworkConnectionError.UnexpectedStatusCode(response.getStatusCode()));
            }
            final MobileCredentialUpdate update;
            try {
                update = new MobileCredentialUpdate(response.getJson());
            } catch (JSONException | NullPointerException e) {
                return Observable.error(e);
            }
            MobileCredential credential = session.getMobileCredential();
            // A completed page with no keys ends the sync: its next link is stored for the
            // following sync and nothing is saved. A completed page that still carries keys is
            // saved, and paging continues.
            if (update.syncCompleted() && update.aperioKeys.isEmpty()) {
                synchronized (mNextLinks) {
                    mNextLinks.put(credential.getId(), update.next);
                }
                return Observable.just(null);
            }
            Map<ChildUpdateServiceDelegate, Object> results = new HashMap<>();
            // All children save within one open database. onAfterSave runs only after that
            // database is closed.
            try (Database database = mDatabaseOpener.openDatabase()) {
                for (ChildUpdateServiceDelegate child : mChildServices) {
                    results.put(child, child.save(database, credential, update));
                }
            }
            for (ChildUpdateServiceDelegate child : mChildServices) {
                child.onAfterSave(credential, results.get(child));
            }
            // Paging continues recursively with the same session until a final page, and each page
            // adds one nested flatMap.
            return pages(session, update.next);
        });
    }

    @Override
    public Observable<Boolean> cloudConnectionErrorStateChanged() {
        // Repeated values, such as consecutive successes, are not re-emitted. A new subscriber
        // first gets the current value.
        return mCloudConnectionError.distinctUntilChanged();
    }

    @Override
    public Observable<MobileCredential> mobileCredentialRevoked() {
        return mCredentialRevoked;
    }

    @Override
    public boolean hasCloudConnectionError() {
        return mCloudConnectionError.getValue();
    }

    @Override
    public Date getLastUpdatedTime() {
        return mLastUpdatedTime;
    }

    @Override
    public void addChildService(ChildUpdateServiceDelegate childService) {
        // Adding the same child twice has no effect. contains compares with equals.
        if (!mChildServices.contains(childService)) {
            mChildServices.add(childService);
        }
    }

    @Override
    public void removeChildService(ChildUpdateServiceDelegate childService) {
        mChildServices.remove(childService);
    }
}
