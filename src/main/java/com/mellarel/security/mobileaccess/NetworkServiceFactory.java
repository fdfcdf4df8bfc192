package com.mellarel.security.mobileaccess;

/**
 * Makes network services for the cloud, with or without a credential's token.
 */
interface NetworkServiceFactory {
    NetworkService create();

    /** @param requestTimeout In seconds. */
    NetworkService create(int requestTimeout);

    NetworkService create(Jwt token);

    NetworkService create(Jwt token, int requestTimeout);
}
