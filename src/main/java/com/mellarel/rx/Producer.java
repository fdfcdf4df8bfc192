/*
 * Accepts downstream demand as a count of items requested.
 */
package com.mellarel.rx;

public interface Producer {
  void request(long count);
}
