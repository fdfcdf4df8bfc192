package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.BehaviorSubject;
import com.mellarel.rx.subjects.PublishSubject;

import org.json.JSONException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pulls each active credential's updates from the cloud: the pages of the entry point's updates
 * link, following "next" until a page brings nothing, each page handed to every child service
 * (save, then onAfterSave). A credential the cloud no longer knows is reported revoked.
 */
class DefaultUpdatesService implements UpdatesService {
    private final MobileCredentialService mMobileCredentialService;
    private final CloudSessionFactory mCloudSessionFactory;
    private final DatabaseOpener mDatabaseOpener;
    private final List<ChildUpdateServiceDelegate> mChildren = new CopyOnWriteArrayList<>();
    private final BehaviorSubject<Boolean> mCloudConnectionError = BehaviorSubject.create(false);
    private final PublishSubject<MobileCredential> mRevoked = PublishSubject.create();
    private volatile Date mLastUpdatedTime;

    DefaultUpdatesService(MobileCredentialService mobileCredentialService, CloudSessionFactory cloudSessionFactory,
                          DatabaseOpener databaseOpener) {
        mMobileCredentialService = mobileCredentialService;
        mCloudSessionFactory = cloudSessionFactory;
        mDatabaseOpener = databaseOpener;
    }

    /**
     * Syncs every active credential; emits once when all are done, or the first failure.
     */
    @Override
    public Observable<Void> notifySyncRequired() {
        List<Observable<Void>> syncs = new ArrayList<>();
        for (MobileCredential credential : mMobileCredentialService.getMobileCredentials(MobileCredentialFilter.ACTIVE_ONLY)) {
            syncs.add(sync(credential));
        }
        return Observable.concat(syncs)
                .lastOrDefault(null)
                .doOnNext(ignored -> {
                    mLastUpdatedTime = new Date();
                    setCloudConnectionError(false);
                });
    }

    private Observable<Void> sync(MobileCredential credential) {
        return mCloudSessionFactory.create(credential)
                .flatMap(session -> page(credential, session, session.getEntrypoint().updates.href))
                .doOnError(error -> {
                    for (ChildUpdateServiceDelegate child : mChildren) {
                        child.onError(credential, error);
                    }
                    if (error instanceof CloudNetworkConnectionError.MobileCredentialNotFound) {
                        mRevoked.onNext(credential);
                    } else {
                        setCloudConnectionError(true);
                    }
                });
    }

    private Observable<Void> page(MobileCredential credential, CloudSession session, URI uri) {
        return session.get(uri).flatMap(response -> {
            if (response.getStatusCode() == 404) {
                return Observable.error(new CloudNetworkConnectionError.MobileCredentialNotFound());
            }
            if (response.getStatusCode() != 200 || response.getJson() == null) {
                return Observable.error(new CloudNetworkConnectionError.UnexpectedStatusCode(response.getStatusCode()));
            }
            MobileCredentialUpdate update;
            try {
                update = new MobileCredentialUpdate(response.getJson());
            } catch (JSONException e) {
                return Observable.error(e);
            }
            List<Object> results = new ArrayList<>();
            try (Database database = mDatabaseOpener.openDatabase()) {
                for (ChildUpdateServiceDelegate child : mChildren) {
                    results.add(child.save(database, credential, update));
                }
            }
            for (int i = 0; i < mChildren.size() && i < results.size(); i++) {
                mChildren.get(i).onAfterSave(credential, results.get(i));
            }
            if (update.syncCompleted() && update.aperioKeys.isEmpty()) {
                return Observable.just(null);
            }
            return page(credential, session, update.next.href);
        });
    }

    private void setCloudConnectionError(boolean error) {
        if (mCloudConnectionError.getValue() != error) {
            mCloudConnectionError.onNext(error);
        }
    }

    @Override
    public Observable<Boolean> cloudConnectionErrorStateChanged() {
        return mCloudConnectionError.asObservable();
    }

    @Override
    public Observable<MobileCredential> mobileCredentialRevoked() {
        return mRevoked;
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
        if (!mChildren.contains(childService)) {
            mChildren.add(childService);
        }
    }

    @Override
    public void removeChildService(ChildUpdateServiceDelegate childService) {
        mChildren.remove(childService);
    }
}
