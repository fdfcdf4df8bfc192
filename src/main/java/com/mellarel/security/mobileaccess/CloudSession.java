package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

import org.json.JSONObject;

import java.net.URI;

/**
 * An authenticated session with the cloud for one mobile credential: its entry point links, and
 * requests made with the session's token.
 */
interface CloudSession {
    MobileCredential getMobileCredential();

    MobileCredentialSession getEntrypoint();

    Observable<JsonHttpResponse> get(URI uri);

    Observable<JsonHttpResponse> post(URI uri, JSONObject body);

    Observable<JsonHttpResponse> delete(URI uri);

    /** A new session for the same credential, e.g. after the cloud answered 401. */
    Observable<CloudSession> recreate();
}
