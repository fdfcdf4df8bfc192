package com.jalrador.sdk2.inquiry.tracking;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.jalrador.sdk2.inquiry.tracking";

  public static final String BUILD_TYPE = "release";

  public static final String INQUIRY_SDK_VERSION = "2.30.4";
}
