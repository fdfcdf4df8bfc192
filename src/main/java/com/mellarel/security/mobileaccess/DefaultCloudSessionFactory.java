package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a credential's cloud session: a token for the credential (the FIDO-answered challenge of
 * authenticateCredential), then the session link read with that token gives the entrypoint. One
 * session per credential is kept and handed out again until recreate() replaces it.
 */
class DefaultCloudSessionFactory implements CloudSessionFactory {
    private final MobileAccessInternal mMobileAccess;
    private final Map<String, CloudSession> mSessions = new HashMap<>();
    private final PublishSubject<CloudSession> mSessionCreated = PublishSubject.create();

    DefaultCloudSessionFactory(MobileAccessInternal mobileAccess) {
        mMobileAccess = mobileAccess;
    }

    @Override
    public Observable<CloudSession> create(MobileCredential credential) {
        return Observable.defer(() -> {
            CloudSession session;
            synchronized (mSessions) {
                session = mSessions.get(credential.getId());
            }
            return session != null ? Observable.just(session) : open(credential);
        });
    }

    @Override
    public Observable<CloudSession> onSessionCreated() {
        return mSessionCreated;
    }

    private Observable<CloudSession> open(MobileCredential credential) {
        return token(credential)
                .flatMap(jwt -> {
                    NetworkService network = mMobileAccess.getNetworkServiceFactory().create(jwt);
                    return network.get(credential.getSessionUri())
                            .flatMap(response -> {
                                switch (response.getStatusCode()) {
                                    case HttpURLConnection.HTTP_OK:
                                        try {
                                            return Observable.<CloudSession>just(new Session(credential, network,
                                                    new MobileCredentialSession(response.getJson())));
                                        } catch (JSONException | NullPointerException e) {
                                            return Observable.error(e);
                                        }
                                    case HttpURLConnection.HTTP_NOT_FOUND:
                                        return Observable.error(new CloudNetworkConnectionError.MobileCredentialNotFound());
                                    default:
                                        return Observable.error(new CloudNetworkConnectionError.UnexpectedStatusCode(response.getStatusCode()));
                                }
                            });
                })
                .doOnNext(session -> {
                    synchronized (mSessions) {
                        mSessions.put(credential.getId(), session);
                    }
                    mSessionCreated.onNext(session);
                });
    }

    /**
     * The credential's token; the authentication errors become the cloud connection errors the
     * session's users handle.
     */
    private Observable<Jwt> token(MobileCredential credential) {
        return Observable.<Jwt>unsafeCreate(subscriber -> mMobileAccess.authenticateCredential(credential,
                MobileCredentialAuthType.MOBILE_CREDENTIAL, false, NetworkService.DEFAULT_REQUEST_TIMEOUT,
                (jwt, error) -> {
                    if (error instanceof AuthenticationTokenError.CredentialNotFound) {
                        subscriber.onError(new CloudNetworkConnectionError.MobileCredentialNotFound());
                    } else if (error instanceof AuthenticationTokenError.Cancelled) {
                        subscriber.onError(new CloudNetworkConnectionError.AuthenticationCancelled());
                    } else if (error instanceof AuthenticationTokenError.NetworkError) {
                        subscriber.onError(new CloudNetworkConnectionError.NetworkFailure(error.getCause()));
                    } else if (error != null) {
                        subscriber.onError(error);
                    } else {
                        subscriber.onNext(jwt);
                        subscriber.onCompleted();
                    }
                }))
                .subscribeOn(Clock.wrap(AndroidMainThreadScheduler.instance()));
    }

    private final class Session implements CloudSession {
        private final MobileCredential mCredential;
        private final NetworkService mNetwork;
        private final MobileCredentialSession mEntrypoint;

        Session(MobileCredential credential, NetworkService network, MobileCredentialSession entrypoint) {
            mCredential = credential;
            mNetwork = network;
            mEntrypoint = entrypoint;
        }

        @Override
        public MobileCredentialSession getEntrypoint() {
            return mEntrypoint;
        }

        @Override
        public MobileCredential getMobileCredential() {
            return mCredential;
        }

        @Override
        public Observable<JsonHttpResponse> get(URI uri) {
            return mNetwork.get(uri);
        }

        @Override
        public Observable<JsonHttpResponse> post(URI uri, JSONObject body) {
            return mNetwork.post(uri, body);
        }

        @Override
        public Observable<JsonHttpResponse> delete(URI uri) {
            return mNetwork.delete(uri);
        }

        @Override
        public Observable<CloudSession> recreate() {
            synchronized (mSessions) {
                mSessions.remove(mCredential.getId(), this);
            }
            return create(mCredential);
        }
    }
}
