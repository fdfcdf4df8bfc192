/*
 * Package-private HTTP contract whose calls return Observables: JSON requests through get, post,
 * delete and request, raw byte requests through dataRequest, and thread variants of the two
 * general request methods. Overloads with an int flags argument take values such as
 * REQUEST_DEFAULT or REQUEST_SENSITIVE.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

import java.net.URI;
import java.util.Map;

import org.json.JSONObject;

interface NetworkService {
    int DEFAULT_REQUEST_TIMEOUT = 60;

    /**
     * 0x00 sets no bit and 0x100 sets bit 8, so the two flag values never overlap.
     */
    int REQUEST_DEFAULT = 0x00;
    int REQUEST_SENSITIVE = 0x100;

    Observable<HttpResponse> dataRequest(
            URI uri, String method, byte[] body,
            Map<String, String> headers);

    Observable<JsonHttpResponse> get(URI uri);

    Observable<JsonHttpResponse> get(
            URI uri, int flags);

    Observable<JsonHttpResponse> post(URI uri, JSONObject body);

    Observable<JsonHttpResponse> post(
            URI uri,
            JSONObject body,
            int flags);

    Observable<JsonHttpResponse> request(
            URI uri,
            String method,
            JSONObject body,
            int flags);

    Observable<JsonHttpResponse> delete(URI uri);

    Observable<JsonHttpResponse> delete(URI uri, int flags);

    Observable<JsonHttpResponse> threadRequest(URI uri, String method, JSONObject body, int flags);

    Observable<HttpResponse> threadDataRequest(URI uri, String method, byte[] body, Map<String, String> headers);
}
