package com.mellarel.security.mobileaccess;

/**
 * Provides summary information about the distance between the user and the reader.
 */
public enum ReaderDistance implements StringValueConvertible {
  /** Near to. */
  NEAR(0),
  /** In between. */
  MEDIUM(1),
  /** Furthest away. */
  FAR(2);

  private final int mValue;

  ReaderDistance(int value) {
    mValue = value;
  }

  /**
   * Returns the integer value of this enum constant.
   *
   * @return The integer value of this enum constant.
   */
  public int getValue() {
    return mValue;
  }

  /**
   * Returns null for any value other than 0, 1 or 2, so callers must handle that case.
   */
  public static ReaderDistance parse(int value) {
    for(ReaderDistance readerDistance : values()) {
      if(readerDistance.mValue == value) {
        return readerDistance;
      }
    }

    return null;
  }

  /**
   * Only pathLoss's position between the clamped bounds matters. Example: manualConnectPathLoss=80,
   * txPower=-10 and autoConnectPathLoss=20 give max 80, min 20 and range 60. With pathLoss=50 the
   * result is (50-20)/60 = 0.5, so MEDIUM. A reading below min gives NEAR, and one above max gives
   * FAR.
   */
  static ReaderDistance calculate(double txPower, double autoConnectPathLoss, double manualConnectPathLoss, double pathLoss) {
    // A manualConnectPathLoss of zero or less always yields NEAR, whatever pathLoss is.
    if (manualConnectPathLoss <= 0) {
      return NEAR;
    }
    double max = Math.min(manualConnectPathLoss, txPower + 100);
    double min = Math.max(15, autoConnectPathLoss);
    double range = max - min;
    if (range < 5) {
      return NEAR; // almost no signal range
    }
    double normalisedSignal = (pathLoss - min) / range;
    if (normalisedSignal < 0.4) {
      return NEAR;
    }
    if (normalisedSignal < 0.75) {
      return MEDIUM;
    }
    return FAR;
  }

  @Override
  public String stringValue() {
    switch(this) {
      case NEAR:
        return "near";
      case MEDIUM:
        return "medium";
      case FAR:
        return "far";
      default:
        throw new FatalError("Impossible value for ReaderDistance enum");
    }
  }
}
