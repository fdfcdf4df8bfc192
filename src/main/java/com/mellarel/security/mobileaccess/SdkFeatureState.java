package com.mellarel.security.mobileaccess;

/**
 * The #SdkFeatureState provides the state of given #SdkFeature.
 */
public enum SdkFeatureState implements StringValueConvertible {
  /**
   * Connecting to the cloud service failed.
   */
  ERROR_CLOUD_CONNECTION_FAILED,

  /**
   * Notifications are disabled.
   */
  ERROR_NOTIFICATIONS_DISABLED;

  /**
   * Every constant needs a case here. A constant added without one throws FatalError when
   * converted.
   */
  @Override
  public String stringValue() {
    switch (this) {
      case ERROR_CLOUD_CONNECTION_FAILED:
        return "errorCloudConnectionFailed";
      case ERROR_NOTIFICATIONS_DISABLED:
        return "errorNotificationsDisabled";
      default:
        throw new FatalError("Impossible value for SdkFeatureState enum");
    }
  }
}
