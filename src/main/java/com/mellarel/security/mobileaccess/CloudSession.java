package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

import java.net.URI;

import org.json.JSONObject;

/**
 * An authorised session with the cloud for one mobile credential: its entrypoint links and
 * requests made with the session's token. A 401 answer means the token expired: recreate() gives
 * a new session to repeat the request with.
 */
interface CloudSession {
    MobileCredentialSession getEntrypoint();

    MobileCredential getMobileCredential();

    Observable<JsonHttpResponse> get(URI uri);

    Observable<JsonHttpResponse> post(URI uri, JSONObject body);

    Observable<JsonHttpResponse> delete(URI uri);

    Observable<CloudSession> recreate();
}
