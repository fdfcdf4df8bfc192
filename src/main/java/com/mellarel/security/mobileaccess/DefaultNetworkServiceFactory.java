/*
 * Builds DefaultNetworkService instances that share one CloudTlsValidationMode and one User-Agent
 * string, computed once from the Android package at construction. The token overloads add an
 * Authorization bearer header to the default headers, and the overloads without a timeout use 60
 * seconds.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link NetworkServiceFactory}.
 */
class DefaultNetworkServiceFactory implements NetworkServiceFactory {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkServiceFactory.class);

    private final String mDefaultUserAgent;
    private final CloudTlsValidationMode mCloudTlsValidationMode;

    DefaultNetworkServiceFactory(final Context context, final CloudTlsValidationMode cloudTlsValidationMode) {
        // Computed once here, so every create call reuses the same string.
        mDefaultUserAgent = getUserAgent(context);
        mCloudTlsValidationMode = cloudTlsValidationMode;
    }

    @Override
    public NetworkService create() {
        return create(60);
    }

    @Override
    public NetworkService create(int requestTimeout) {
        // A new map is built for each service, because the service keeps the map it receives as
        // its default header set.
        final Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", mDefaultUserAgent);
        return new DefaultNetworkService(headers, mCloudTlsValidationMode, requestTimeout);
    }

    @Override
    public NetworkService create(final Jwt token) {
        return create(token, 60);
    }

    @Override
    public NetworkService create(final Jwt token, int requestTimeout) {
        final Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", mDefaultUserAgent);
        // The token's toString output is sent as the bearer credential; as a default header, it is
        // replaced by any per-call header whose key is exactly "Authorization".
        headers.put("Authorization", "Bearer " + token.toString());
        return new DefaultNetworkService(headers, mCloudTlsValidationMode, requestTimeout);
    }

    /**
     * Produces, for example, "com.example.app/1.2 SDK/17.02.303 Android/13" for package
     * com.example.app with versionName 1.2 on Android 13; if the package lookup fails, the version
     * falls back to 0.0.
     */
    private static String getUserAgent(final Context context) {
        final String packageName = context.getPackageName();
        String packageVersion;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            packageVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.warn("Cannot get PackageInfo", e);
            packageVersion = "0.0";
        }
        return String.format(Locale.getDefault(), "%s/%s SDK/%s Android/%s",
                packageName, packageVersion, "17.02.303", Build.VERSION.RELEASE);
    }

}
