/*
 * An immutable pair of a key ID and a username, set once in the constructor and only read back
 * afterwards.
 */
package com.mellarel.security.fidoauthenticators;

class KeyIDAndUsername {
    private final String mKeyID;
    private final String mUsername;

    KeyIDAndUsername(String keyID, String username) {
        mKeyID = keyID;
        mUsername = username;
    }

    String getKeyID() {
        return mKeyID;
    }

    String getUsername() {
        return mUsername;
    }
}
