/*
 * Reader visual states; ReaderWithVisualState parcels them by ordinal, so declaration order
 * matters.
 */
package com.selmerex.enums;

public enum ReaderVisualStateType {
  CONNECTING,
  GRANTED,
  DENIED,
  NORMAL
}
