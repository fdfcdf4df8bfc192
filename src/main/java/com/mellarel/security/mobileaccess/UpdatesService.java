/*
 * Declares the update streams consumers can subscribe to, namely sync requests, cloud connection
 * error changes and revoked credentials, along with current state queries and child service
 * registration.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

import java.util.Date;

interface UpdatesService {

    Observable<Void> notifySyncRequired();

    Observable<Boolean> cloudConnectionErrorStateChanged();

    Observable<MobileCredential> mobileCredentialRevoked();

    boolean hasCloudConnectionError();

    Date getLastUpdatedTime();

    void addChildService(ChildUpdateServiceDelegate childService);

    void removeChildService(ChildUpdateServiceDelegate childService);

}
