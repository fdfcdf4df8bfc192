/*
 * Lets a source emit one value or an error and attach cancellation resources.
 */
package com.mellarel.rx;

import com.mellarel.rx.functions.Cancellable;

public interface SingleEmitter<T> {
  void onSuccess(T value);
  void onError(Throwable error);
  void setSubscription(Subscription subscription);
  void setCancellation(Cancellable cancellable);
}
