package com.mellarel.security.mobileaccess;

/**
 * Passes only 2xx responses; any other status becomes InvalidHttpStatusCodeException.
 */
class ExpectSuccessStatusCode<T extends HttpResponse> extends ExpectSuccessStatusCodeOr<T> {
    ExpectSuccessStatusCode() {
        super();
    }
}
