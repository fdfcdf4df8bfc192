/*
 * Subscriber base that ignores completion and errors, so a failing source is dropped silently.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Subscriber;

abstract class NextSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {}

    @Override
    public void onError(Throwable e) {}
}
