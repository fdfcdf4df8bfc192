package com.mellarel.security.mobileaccess;

import java.util.Collection;

/**
 * A service that keeps one kind of the items a credential's update pages carry. For each page,
 * save runs with the database open and its result is handed to onAfterSave once the database is
 * closed; failures of the credential's sync come to onError.
 */
interface ChildUpdateServiceDelegate {
    ChildServiceType getServiceType();

    Object save(Database database, MobileCredential credential, MobileCredentialUpdate update);

    void onAfterSave(MobileCredential credential, Object result);

    void onError(MobileCredential credential, Throwable error);

    void onSharedCredentialsRevoked(Collection<RevokedSharedCredential> revokedCredentials);
}
