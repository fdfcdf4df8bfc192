/*
 * Callback contract for receiving values, an error, or completion.
 */
package com.mellarel.rx;

public interface Observer<T> {
  void onCompleted();
  void onError(Throwable error);
  void onNext(T value);
}
