package com.mellarel.security.mobileaccess;

public interface JwtResultListener {
    /**
     * Exactly one of jwt and error is non-null.
     */
    void onJwtResult(Jwt jwt, AuthenticationTokenError error);
}
