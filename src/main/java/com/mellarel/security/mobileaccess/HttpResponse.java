/*
 * Bundles what one cloud request returned, the request URI, status code, body bytes and headers
 * with a list of values per name, into fields read through getters.
 */
package com.mellarel.security.mobileaccess;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A response from the cloud: status code, body bytes and headers.
 */
class HttpResponse {
    private final URI mUri;
    private final int mStatusCode;
    private final byte[] mData;
    private final Map<String, List<String>> mHeaders;

    HttpResponse(URI uri, int statusCode, byte[] data, Map<String, List<String>> headers) {
        mUri = uri;
        mStatusCode = statusCode;
        mData = data;
        mHeaders = headers;
    }

    URI getUri() {
        return mUri;
    }

    int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Returns the array the constructor received, so a caller's changes to it show in every later
     * read.
     */
    byte[] getData() {
        return mData;
    }

    Map<String, List<String>> getHeaders() {
        return mHeaders;
    }
}
