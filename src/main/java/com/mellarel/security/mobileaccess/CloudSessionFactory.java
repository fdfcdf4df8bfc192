package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

/**
 * Opens cloud sessions for mobile credentials; every session it opens is also emitted by
 * onSessionCreated().
 */
interface CloudSessionFactory {
    Observable<CloudSession> create(MobileCredential credential);

    Observable<CloudSession> onSessionCreated();
}
