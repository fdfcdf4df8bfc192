package com.mellarel.security.mobileaccess;

/**
 * Makes NetworkServices with the SDK's default headers, optionally authorised by a session token.
 */
interface NetworkServiceFactory {
    NetworkService create();

    NetworkService create(int requestTimeout);

    NetworkService create(Jwt token);

    NetworkService create(Jwt token, int requestTimeout);
}
