/*
 * Handle for cancelling work and checking whether it was cancelled.
 */
package com.mellarel.rx;

public interface Subscription {
  void unsubscribe();
  boolean isUnsubscribed();
}
