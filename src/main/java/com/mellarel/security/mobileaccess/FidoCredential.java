package com.mellarel.security.mobileaccess;

/**
 * A FIDO key registered for a mobile credential: the UAF app id, the authenticator's AAID and the key id.
 */
class FidoCredential {
    private final Database.FidoCredential mRecord;

    FidoCredential(Database.FidoCredential record) {
        mRecord = record;
    }

    byte[] getCredentialId() {
        return mRecord.credentialId;
    }

    String getAppId() {
        return mRecord.appId;
    }

    byte[] getAaid() {
        return mRecord.aaid;
    }

    byte[] getKeyId() {
        return mRecord.keyId;
    }
}
