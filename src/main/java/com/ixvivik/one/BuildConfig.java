package com.ixvivik.one;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvivik.teslapros";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3070;
  public static final String VERSION_NAME = "26.7.0";
  public static final long BINARY_BUILD_TIMESTAMP = 1775854535004L;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final String ENV_ID = "prod";
  public static final String PACE_WEBSOCKET_BASE_URL_US = "wss://pace-us.example/pace/api/active-calls/ws";
  public static final String PACE_WEBSOCKET_BASE_URL_CN = "wss://pace-cn.example/pace/api/active-calls/ws";
  public static final String TRACK_BFF_HOST = "https://apigateway-track-bff.example";
  public static final String COMMERECE_BASE_ASSET_URL = "https://digitalassets-shop.example";
  public static final String TESLA_X_API_ORIGIN = "https://x-bff-cn.example";
}
