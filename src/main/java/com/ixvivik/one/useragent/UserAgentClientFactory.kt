/*
 * Supplies React Native's network module with an OkHttp client that has connection-failure retries
 * turned off and an interceptor given a User-Agent string.
 */
package com.ixvivik.one.useragent

import android.os.Build
import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.OkHttpClient

class UserAgentClientFactory(val appName: String, val appVersion: String, val buildNumber: String) : OkHttpClientFactory {
    private val userAgentValue: String
        get() {
            val deviceModel = Build.MODEL
            val osVersion = Build.VERSION.RELEASE
            // Built fresh on each read, so for app "A", version "1.0" and build "7" it gives
            // "A/1.0 (build: 7; device: <Build.MODEL>; OS: Android <release>)".
            return "$appName/$appVersion (build: $buildNumber; device: $deviceModel; OS: Android $osVersion)"
        }

    override fun createNewNetworkModuleClient(): OkHttpClient =
        OkHttpClientProvider.createClientBuilder()
            .retryOnConnectionFailure(false)
            .addInterceptor(UserAgentInterceptor(userAgentValue))
            .build()
}
