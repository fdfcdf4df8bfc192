package com.mellarel.security.mobileaccess;

/**
 * Passes responses with a 2xx status code; any other becomes an InvalidHttpStatusCodeException.
 */
class ExpectSuccessStatusCode<T extends HttpResponse> extends ExpectSuccessStatusCodeOr<T> {
    ExpectSuccessStatusCode() {
        super();
    }
}
