package com.mellarel.security.mobileaccess;

/**
 * This enumeration defines the possible methods of 2nd factor authentication that are supported by
 * this SDK.
 */
public enum SecondFactorAuthenticationType implements StringValueConvertible {
  /**
   * A PIN.
   */
  PIN,

  /**
   * Fingerprint authentication.
   */
  FINGERPRINT,

  /**
   * Biometric authentication.
   */
  BIOMETRIC;

  /**
   * Every constant needs a case here. A constant added without one throws FatalError when
   * converted.
   */
  @Override
  public String stringValue() {
    switch (this) {
      case PIN:
        return "pin";
      case FINGERPRINT:
        return "fingerprint";
      case BIOMETRIC:
        return "biometric";
      default:
        throw new FatalError("Impossible value for SecondFactorAuthenticationType enum");
    }
  }
}
