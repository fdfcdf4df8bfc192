package com.elnotec.ranger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.elnotec.ranger";
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.elnotec.ranger";
  public static final String BUILD_NUMBER = "1";
  public static final String FLAVOR = "debug";
  public static final String VERSION_NAME = "1.0.0";
  public static final String RANGER_BASE_URL_CN = "https://ranger-cn.example";
  public static final String RANGER_BASE_URL_GLOBAL = "https://ranger.example";
  public static final String RANGER_WEB_URL_CN = "https://ranger-cn.example";
  public static final String RANGER_WEB_URL_GLOBAL = "https://ranger.example";
  public static final String LOGIN_URL = "https://auth.example/oauth2/v3/authorize";
  public static final String LOGOUT_URL = "https://auth.example/oauth2/v3/logout";
  public static final String ESCA_LOGIN_URL = "https://esca.example/login";
  public static final String ESCA_LOGOUT_URL = "https://esca.example/logout";
}
