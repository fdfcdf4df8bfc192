package com.mellarel.security.fidoauthenticators;

/**
 * A holder for the underlying ecdsa fido registration, the encrypted key handle and the registration count
 */
class FidoRegistrationAndMetadata {
  final String assertion;
  final String keyHandle;
  /**
   * Holds the HMAC-protected registration count packet, not the raw count.
   */
  final String registrationCount;

  public FidoRegistrationAndMetadata(String assertion, String keyHandle, String registrationCount) {
    this.assertion = assertion;
    this.keyHandle = keyHandle;
    this.registrationCount = registrationCount;
  }
}
