/*
 * Base class for consumers of a single value or error. Added subscriptions go into one
 * SubscriptionList that is never replaced, and unsubscribe and isUnsubscribed both delegate to it.
 */
package com.mellarel.rx;

import com.mellarel.rx.internal.util.SubscriptionList;

public abstract class SingleSubscriber<T> implements Subscription {
  private final SubscriptionList cs = new SubscriptionList();

  public abstract void onError(Throwable error);
  public abstract void onSuccess(T value);

  public final void add(Subscription sub) {
    cs.add(sub);
  }
  @Override
  public final void unsubscribe() {
    cs.unsubscribe();
  }
  @Override
  public final boolean isUnsubscribed() {
    return cs.isUnsubscribed();
  }
}
