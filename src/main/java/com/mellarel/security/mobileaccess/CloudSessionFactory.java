package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

/**
 * Makes cloud sessions for mobile credentials.
 */
interface CloudSessionFactory {
    Observable<CloudSession> create(MobileCredential credential);

    /** Every session made from now on. */
    Observable<CloudSession> onSessionCreated();
}
