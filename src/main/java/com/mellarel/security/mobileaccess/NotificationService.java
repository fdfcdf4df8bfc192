/*
 * Stores notifications that arrive in credential updates, reads and changes them in the local
 * database, and publishes changes and errors as observable streams. It also sends a push token to
 * the cloud for each credential. The constructor registers the service as a notifications child of
 * the updates service. save builds a list of stored notifications, and onAfterSave expects exactly
 * that list back as its result and emits it on the change subject. Every failure is turned into a
 * NotificationUpdateError on the error subject. Both subjects are shared by the update callbacks,
 * loadNotifications, markNotificationAsRead and the streams handed out to listeners.
 */
package com.mellarel.security.mobileaccess;

import android.os.Build;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NotificationService implements ChildUpdateServiceDelegate {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);

    private final MobileCredentialService mMobileCredentialService;
    private final NotificationManager mNotificationManager;
    private final CloudSessionFactory mCloudSessionFactory;
    private final DatabaseOpener mDatabaseOpener;
    private final String mNotificationChannelId;

    /**
     * A PublishSubject only delivers values emitted after a listener subscribes, which is why
     * getNotificationUpdates prepends a database snapshot; each emission carries only the new or
     * changed notifications, not the full set.
     */
    private final PublishSubject<Collection<Notification>> mChangeSubject = PublishSubject.create();
    /**
     * Receives errors from both the update callbacks (through onError) and loadNotifications.
     */
    private final PublishSubject<NotificationUpdateError> mErrorSubject = PublishSubject.create();

    NotificationService(UpdatesService updatesService,
                        MobileCredentialService mobileCredentialService,
                        NotificationManager notificationManager,
                        CloudSessionFactory cloudSessionFactory,
                        DatabaseOpener databaseOpener,
                        String notificationChannelId) {
        mMobileCredentialService = mobileCredentialService;
        mNotificationManager = notificationManager;
        mCloudSessionFactory = cloudSessionFactory;
        mDatabaseOpener = databaseOpener;
        mNotificationChannelId = notificationChannelId;

        // Done last so the updates service never receives a reference whose fields are still
        // unset.
        updatesService.addChildService(this);
    }

    @Override
    public ChildServiceType getServiceType() {
        return ChildServiceType.NOTIFICATIONS;
    }

    @Override
    public Object save(Database database, MobileCredential credential, MobileCredentialUpdate update) {
        // An empty list, not null, is returned so that the cast and isEmpty check in onAfterSave
        // hold and nothing is emitted.
        if (update.notifications.isEmpty())
            return new ArrayList<Notification>();

        final List<Notification> notifications = new ArrayList<>();

        // An exception on any notification ends the loop; notifications stored before it remain in
        // the returned list and are still emitted by onAfterSave, while the failure goes to
        // onError.
        try {
            for (NotificationUpdate notificationUpdate : update.notifications) {
                // The record returned by addNotification, not the one built here with id 0, is
                // wrapped; the credential id is passed in its base64-decoded form.
                final Database.BroadcastNotification notification =
                    database.addNotification(new Database.BroadcastNotification(0L,
                        Util.decodeBase64(credential.getId()),
                        notificationUpdate.title,
                        notificationUpdate.body,
                        notificationUpdate.occurrenceTime,
                        NotificationStatus.UNREAD));

                notifications.add(new Notification(credential, notification));
            }
        } catch (Exception e) {
            LOG.error("Error adding notification to the database", e);
            onError(credential, e);
        }

        return notifications;
    }

    @Override
    public void onAfterSave(MobileCredential credential, Object result) {
        //noinspection unchecked
        final List<Notification> notifications = (List<Notification>)result;
        if (!notifications.isEmpty()) {
            mChangeSubject.onNext(notifications);
        }
    }

    @Override
    public void onSharedCredentialsRevoked(Collection<RevokedSharedCredential> revokedCredentials) {
        // nothing to do here
    }

    @Override
    public void onError(MobileCredential credential, Throwable error) {
        final NotificationUpdateError updateError;

        // A NotificationUpdateError passes through unchanged, a cloud credential-not-found becomes
        // MobileCredentialNotFound carrying this credential's id, and anything else is wrapped in
        // Unexpected.
        if (error instanceof NotificationUpdateError) {
            updateError = (NotificationUpdateError)error;
        } else if (error instanceof CloudNetworkConnectionError.MobileCredentialNotFound) {
            updateError = new NotificationUpdateError.MobileCredentialNotFound(credential.getId());
        } else {
            updateError = new NotificationUpdateError.Unexpected(error);
        }

        mErrorSubject.onNext(updateError);
    }

    boolean isNotificationsEnabled() {
        // The per-channel setting is only consulted on API 26 (O) and above and only when a
        // channel id was given; otherwise the app-wide flag alone decides.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
            (mNotificationChannelId != null)) {
            return mNotificationManager.areNotificationsEnabled() &&
                mNotificationManager.isNotificationChannelEnabled(mNotificationChannelId);
        } else {
            return mNotificationManager.areNotificationsEnabled();
        }
    }

    Observable<Collection<Notification>> getNotificationUpdates() {
        // loadNotifications runs once for this check and again for the snapshot, so the database
        // is read twice. When the first read finds nothing or fails, the caller gets only live
        // changes. Otherwise the snapshot is emitted first, followed by later changes.
        if (!loadNotifications().isEmpty()) {
            return Observable.merge(Observable.just(loadNotifications()),
                mChangeSubject);
        } else {
            return mChangeSubject;
        }
    }

    Observable<NotificationUpdateError> getNotificationUpdateErrors() {
        return mErrorSubject;
    }

    /**
     * Each stored row is paired with the credential looked up by its id. On any exception the
     * failure is logged and emitted as Unexpected, and the rows collected so far are returned
     * instead of an exception being thrown.
     */
    Collection<Notification> loadNotifications() {
        final List<Notification> notifications = new ArrayList<>();
        try (Database database = mDatabaseOpener.openDatabase()) {
            for (Database.BroadcastNotification notification : database.getNotifications()) {
                final MobileCredential credential = mMobileCredentialService.getMobileCredential(notification.credentialId);
                notifications.add(new Notification(credential, notification));
            }
        } catch (final Exception e) {
            LOG.warn("Failed to load notifications from the database", e);
            mErrorSubject.onNext(new NotificationUpdateError.Unexpected(e));
        }
        return notifications;
    }

    Observable<MobileCredential> sendNotificationToken(String notificationToken) {
        return sendNotificationToken(notificationToken, null);
    }

    /**
     * A null list means every active credential.
     */
    Observable<MobileCredential> sendNotificationToken(String notificationToken, List<MobileCredential> credentials) {
        // Send this notification token to the cloud for all active mobile credentials (or the provided
        // list of credentials if specified).
        Collection<MobileCredential> mobileCredentials;

        if (credentials != null) {
            mobileCredentials = credentials;
        } else {
            mobileCredentials = mMobileCredentialService.getMobileCredentials(MobileCredentialFilter.ACTIVE_ONLY);
        }

        // An empty credential set yields an observable that completes without emitting.
        if (mobileCredentials.isEmpty())
            // nothing to do
            return Observable.empty();

        // The token is encoded once and shared by every per-credential request.
        String encodedToken = mNotificationManager.encodeFirebaseToken(notificationToken);

        final List<Observable<MobileCredential>> results = new ArrayList<>();
        for (MobileCredential mobileCredential : mobileCredentials) {
            // Each credential gets its own session and request. Because retry follows
            // onErrorResumeNext, the three ignored error types complete quietly without retrying.
            // Any other error resubscribes up to 5 more times, six attempts in all, and each
            // attempt creates a fresh session.
            results.add(mCloudSessionFactory.create(mobileCredential)
                .flatMap(s -> sendNotificationToken(s, encodedToken))
                .onErrorResumeNext(throwable -> {
                    if (throwable instanceof CloudNetworkConnectionError.NotificationsUnavailable ||
                        throwable instanceof CloudNetworkConnectionError.MobileCredentialNotFound ||
                        throwable instanceof CloudNetworkConnectionError.AuthenticationCancelled) {
                        // Notifications unavailable, invalid mobile credential, or user declined to
                        // re-authenticate. Just ignore this error and move on.
                        return Observable.empty();
                    } else {
                        // Some other error that we want to propagate.
                        return Observable.error(throwable);
                    }
                })
                // retry a few times before giving up
                .retry(5));
        }

        // Send for all credentials in parallel; errors are only delivered once ALL are complete.
        return Observable.mergeDelayError(results);
    }

    /**
     * A missing token link in the entrypoint becomes NotificationsUnavailable, which the caller
     * above swallows.
     */
    private Observable<MobileCredential> sendNotificationToken(CloudSession session, String encodedToken) {
        final Link notificationToken = session.getEntrypoint().notificationToken;

        if (notificationToken == null)
            return Observable.error(new CloudNetworkConnectionError.NotificationsUnavailable());

        final JSONObject notificationTokenRequest;
        try {
            // The request body is {"token": <encoded token>}.
            notificationTokenRequest = new JSONObject()
                .put("token", encodedToken);
        } catch (JSONException e) {
            throw new FatalError("Couldn't build notificationToken JSONObject", e);
        }

        return sendNotificationTokenInternal(session, notificationToken.href, notificationTokenRequest);
    }

    private Observable<MobileCredential> sendNotificationTokenInternal(
        CloudSession session,
        URI uri,
        JSONObject request) {
        // A 204 emits the session's credential. A 401 recreates the session and repeats the same
        // post through recursion. A 404 becomes MobileCredentialNotFound, and any other status
        // becomes UnexpectedStatusCode carrying that code.
        return session.post(uri, request)
            .flatMap(response -> {
                switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_NO_CONTENT:
                    // success!
                    return Observable.just(session.getMobileCredential());
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // recreate the session and try again with the new session.
                    return session.recreate()
                        .flatMap(newSession -> sendNotificationTokenInternal(newSession, uri, request));
                case HttpURLConnection.HTTP_NOT_FOUND:
                    // mobile credential doesn't exist
                    return Observable.error(new CloudNetworkConnectionError.MobileCredentialNotFound());
                default:
                    return Observable.error(new CloudNetworkConnectionError.UnexpectedStatusCode(response.getStatusCode()));
                }
            });
    }

    void deleteNotification(Notification notification) {
        deleteNotifications(Collections.singletonList(notification));
    }

    /**
     * Only ids are passed to the database. Unlike markNotificationAsRead, nothing is emitted on
     * the change subject, and database exceptions reach the caller.
     */
    private void deleteNotifications(List<Notification> notifications) {
        final Long[] ids = new Long[notifications.size()];
        for (int i = 0; i < notifications.size(); i++)
            ids[i] = notifications.get(i).getId();
        try (final Database database = mDatabaseOpener.openDatabase()) {
            database.deleteNotifications(ids);
        }
    }

    void markNotificationAsRead(Notification notification) {
        // The status is stored before anything is emitted, so a database failure leaves listeners
        // unchanged and propagates to the caller.
        try (final Database database = mDatabaseOpener.openDatabase()) {
            database.setNotificationStatus(notification.getId(), NotificationStatus.READ);
        }
        // A copy with READ status is emitted rather than the caller's object.
        final Notification readNotification = new Notification(notification, NotificationStatus.READ);
        mChangeSubject.onNext(Collections.singletonList(readNotification));
    }
}
