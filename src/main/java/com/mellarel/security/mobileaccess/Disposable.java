package com.mellarel.security.mobileaccess;

/**
 * Releases what a registration holds, e.g. a listener's subscription.
 */
interface Disposable {
    void dispose();
}
