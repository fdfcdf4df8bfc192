package com.mellarel.security.mobileaccess;

import java.util.Collection;

/**
 * A service that keeps the items of one kind that the cloud's credential updates carry. For each
 * page of updates the updates service calls save inside a database transaction, then onAfterSave
 * with what save returned.
 */
interface ChildUpdateServiceDelegate {
    ChildServiceType getServiceType();

    Object save(Database database, MobileCredential credential, MobileCredentialUpdate update);

    void onAfterSave(MobileCredential credential, Object result);

    void onError(MobileCredential credential, Throwable error);

    void onSharedCredentialsRevoked(Collection<RevokedSharedCredential> revokedSharedCredentials);
}
