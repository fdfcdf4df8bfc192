package com.mellarel.security.mobileaccess;

/** Type of update for a reader. */
public enum ReaderUpdateType implements StringValueConvertible {
  /** The attributes of this reader have changed. */
  ATTRIBUTES_CHANGED,

  /** This reader became unavailable. */
  READER_UNAVAILABLE;

  @Override
  public String stringValue() {
    // Each constant needs a case here. A new constant without one falls to the default and throws
    // FatalError.
    switch (this) {
      case ATTRIBUTES_CHANGED:
        return "attributesChanged";
      case READER_UNAVAILABLE:
        return "readerUnavailable";
      default:
        throw new FatalError("Impossible value for ReaderUpdateType enum");
    }
  }
}
