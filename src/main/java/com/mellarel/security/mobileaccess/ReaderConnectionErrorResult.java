package com.mellarel.security.mobileaccess;

/**
 * Pairs a reader connection error with whether the reader should be backed off.
 */
class ReaderConnectionErrorResult {
  /**
   * Immutable pair: the error itself, and whether the reader that raised it should be backed off.
   */
  private final ReaderConnectionError mError;
  private final boolean mShouldBackoffReader;

  public ReaderConnectionErrorResult(ReaderConnectionError error, boolean shouldBackoffReader) {
    mError = error;
    mShouldBackoffReader = shouldBackoffReader;
  }

  public ReaderConnectionError getError() {
    return mError;
  }

  public boolean shouldBackoffReader() {
    return mShouldBackoffReader;
  }
}
