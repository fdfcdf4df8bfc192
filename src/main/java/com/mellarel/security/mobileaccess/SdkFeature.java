package com.mellarel.security.mobileaccess;

/**
 * The list of features supported by this SDK.
 */
public enum SdkFeature implements StringValueConvertible {
  /**
   * Support for notifications.
   */
  NOTIFICATIONS,

  /**
   * Support for handling Salto credentials.
   */
  SALTO,

  /**
   * Support for handling Digital ID.
   */
  DIGITAL_ID,

  /**
   * Support for handling Time-based One Time Passwords.
   */
  TOTP,

  /**
   * Support for handling Aperio doors.
   */
  APERIO;

  /**
   * Every constant needs a case here. A constant added without one makes this method throw
   * FatalError instead of returning a string.
   */
  @Override
  public String stringValue() {
    switch (this) {
      case NOTIFICATIONS:
        return "notifications";
      case SALTO:
        return "salto";
      case DIGITAL_ID:
        return "digitalId";
      case TOTP:
        return "totp";
      case APERIO:
        return "aperio";
      default:
        throw new FatalError("Impossible value for SdkFeature enum");
    }
  }
}
