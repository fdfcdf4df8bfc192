// Stand-in for React Native's OkHttpClientFactory: makes the networking client, set on OkHttpClientProvider (stubs/, see README).
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public interface OkHttpClientFactory {
  OkHttpClient createNewNetworkModuleClient();
}
