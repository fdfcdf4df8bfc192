/*
 * Callbacks for a consumer of a completion-or-error result, given its Subscription.
 */
package com.mellarel.rx;

public interface CompletableSubscriber {
  void onError(Throwable error);
  void onCompleted();
  void onSubscribe(Subscription subscription);
}
