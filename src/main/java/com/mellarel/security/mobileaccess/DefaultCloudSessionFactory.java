/*
 * Runs the four-step session handshake from the class comment as one chained Observable. An
 * unauthenticated GET yields the challenge, the FIDO service answers it, the POST returns a token,
 * and a second GET with that token yields the entry point. Each stage turns an unexpected status
 * or a missing field into an error that ends the chain. A finished session wraps the token-bearing
 * network service and is published on onSessionCreated before it reaches the caller; sessions keep
 * the factory so recreate can repeat the handshake.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * Opens cloud sessions for credentials. The session protocol, as this SDK speaks it:
 * <ol>
 * <li>GET the credential's session link without a token; the cloud answers 401 with
 * {"authenticate": {"href"}, "authenticateRequests": [UAF Auth request]} (404: the credential is gone);</li>
 * <li>the FIDO key of the credential answers the request;</li>
 * <li>POST {"authenticationResponse": [UAF response], "authType": "mobileCredential"} to
 * authenticate.href; the cloud answers 200 {"token"};</li>
 * <li>GET the session link with the token (Bearer); the cloud answers 200 with the entry point links.</li>
 * </ol>
 */
class DefaultCloudSessionFactory implements CloudSessionFactory {
    private final DefaultMobileAccess mMobileAccess;
    /**
     * Emits every session this factory completes, whichever caller asked for it.
     */
    private final PublishSubject<CloudSession> mSessions = PublishSubject.create();

    DefaultCloudSessionFactory(DefaultMobileAccess mobileAccess) {
        mMobileAccess = mobileAccess;
    }

    @Override
    public Observable<CloudSession> onSessionCreated() {
        return mSessions;
    }

    @Override
    public Observable<CloudSession> create(MobileCredential credential) {
        final URI sessionUri = credential.getSessionUri();
        // A credential without a session link cannot start the handshake, so it fails the same way
        // as one the cloud no longer knows.
        if (sessionUri == null) {
            return Observable.error(new CloudNetworkConnectionError.MobileCredentialNotFound());
        }
        final NetworkServiceFactory networkFactory = mMobileAccess.getNetworkServiceFactory();
        // The first GET carries no token; the cloud is expected to refuse it with 401 and a
        // challenge.
        return networkFactory.create().get(sessionUri)
                .flatMap(challenge -> {
                    if (challenge.getStatusCode() == 404) {
                        return Observable.error(new CloudNetworkConnectionError.MobileCredentialNotFound());
                    }
                    // Any other status, 200 included, is an error, because this step accepts only
                    // the challenge.
                    if (challenge.getStatusCode() != 401) {
                        return Observable.error(new CloudNetworkConnectionError.UnexpectedStatusCode(challenge.getStatusCode()));
                    }
                    JSONWrapper json = new JSONWrapper(challenge.getJson());
                    URI authenticateUri = json.get("authenticate").get("href").asURI();
                    JSONArray requests = json.get("authenticateRequests").asJsonArray();
                    // A challenge whose link or request array comes back null is reported with the
                    // 401 code that carried it.
                    if (authenticateUri == null || requests == null) {
                        return Observable.error(new CloudNetworkConnectionError.UnexpectedStatusCode(challenge.getStatusCode()));
                    }
                    // The facility id and name go to the FIDO service along with the requests; its
                    // single response is wrapped in a one-element array for the POST.
                    return mMobileAccess.getFidoService()
                            .authenticate(requests, credential.getFacilityId(), credential.getFacilityName())
                            .flatMap(response -> {
                                try {
                                    // The POST also uses a service without a token, since the
                                    // token only exists after this step.
                                    return networkFactory.create().post(authenticateUri, new JSONObject()
                                            .put("authenticationResponse", new JSONArray().put(response))
                                            .put("authType", "mobileCredential"));
                                } catch (JSONException e) {
                                    // A failure to build the JSON body becomes an error in the
                                    // stream instead of escaping the lambda.
                                    return Observable.error(e);
                                }
                            });
                })
                .flatMap(tokenResponse -> {
                    // The token is read before the status check; a non-200 answer and a 200
                    // without a token both end in UnexpectedStatusCode with the POST's status.
                    String token = new JSONWrapper(tokenResponse.getJson()).get("token").asString();
                    if (tokenResponse.getStatusCode() != 200 || token == null) {
                        return Observable.error(new CloudNetworkConnectionError.UnexpectedStatusCode(tokenResponse.getStatusCode()));
                    }
                    // This token-bearing service is the one the session keeps for all later calls.
                    final NetworkService network = networkFactory.create(new Jwt(token));
                    return network.get(sessionUri).flatMap(entrypoint -> {
                        // A 200 without a JSON body counts as a failure too.
                        if (entrypoint.getStatusCode() != 200 || entrypoint.getJson() == null) {
                            return Observable.error(new CloudNetworkConnectionError.UnexpectedStatusCode(entrypoint.getStatusCode()));
                        }
                        try {
                            // A body that MobileCredentialSession cannot parse surfaces as a
                            // JSONException error, and no session is published.
                            CloudSession session = new Session(credential, new MobileCredentialSession(entrypoint.getJson()), network);
                            // Subscribers of onSessionCreated see the session before the caller of
                            // create receives it.
                            mSessions.onNext(session);
                            return Observable.just(session);
                        } catch (JSONException e) {
                            return Observable.error(e);
                        }
                    });
                });
    }

    /**
     * Delegates get, post and delete to the token-bearing service, so every call carries this
     * session's token.
     */
    private class Session implements CloudSession {
        private final MobileCredential mCredential;
        private final MobileCredentialSession mEntrypoint;
        private final NetworkService mNetwork;

        Session(MobileCredential credential, MobileCredentialSession entrypoint, NetworkService network) {
            mCredential = credential;
            mEntrypoint = entrypoint;
            mNetwork = network;
        }

        @Override
        public MobileCredential getMobileCredential() {
            return mCredential;
        }

        @Override
        public MobileCredentialSession getEntrypoint() {
            return mEntrypoint;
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
            // Runs the whole handshake again for the same credential, yielding a new session that
            // is also published; this instance is left unchanged.
            return create(mCredential);
        }
    }
}
