package com.mellarel.security.mobileaccess;

/**
 * A token (JSON Web Token) the cloud issued for a credential; toString gives the encoded token.
 */
public class Jwt {
    private final String mToken;

    public Jwt(String token) {
        mToken = token;
    }

    @Override
    public String toString() {
        return mToken;
    }
}
