/*
 * Subscriber base that ignores completion, leaving onNext and onError to subclasses.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Subscriber;

abstract class NextErrorSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() { }
}
