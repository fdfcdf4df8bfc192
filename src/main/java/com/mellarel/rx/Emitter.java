/*
 * An Observer extended with cancellation hooks, the count requested downstream, and backpressure
 * strategy options.
 */
package com.mellarel.rx;

import com.mellarel.rx.functions.Cancellable;

public interface Emitter<T> extends Observer<T> {
  void setSubscription(Subscription subscription);
  void setCancellation(Cancellable cancellable);
  long requested();
  enum BackpressureMode {
    NONE, ERROR, BUFFER, DROP, LATEST
  }
}
