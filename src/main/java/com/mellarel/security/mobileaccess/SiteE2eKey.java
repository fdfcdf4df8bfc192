package com.mellarel.security.mobileaccess;

/**
 * SiteE2eKey wraps the decrypted site E2E key for your application's consumption.
 */
public class SiteE2eKey {
  private final String credentialId;

  private final byte[] siteE2eKey;

  SiteE2eKey(String credentialId, byte[] siteE2eKey) {
    this.credentialId = credentialId;
    // The array is kept as passed and is returned unchanged by the getter, so changes by any
    // holder are seen by all.
    this.siteE2eKey = siteE2eKey;
  }

  /**
   * The ID of the credential this key belongs to.
   */
  public String getCredentialId() {
    return credentialId;
  }

  /**
   * The raw encryption key data. Note that this data is sensitive, so should be treated
   * with the same confidential manner as other sensitive cardholder data.
   */
  public byte[] getSiteE2eKey() {
    return siteE2eKey;
  }
}
