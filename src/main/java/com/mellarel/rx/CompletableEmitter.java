/*
 * Lets a source signal completion or an error and attach cancellation resources.
 */
package com.mellarel.rx;

import com.mellarel.rx.functions.Cancellable;

public interface CompletableEmitter {
  void onCompleted();
  void onError(Throwable error);
  void setSubscription(Subscription subscription);
  void setCancellation(Cancellable cancellable);
}
