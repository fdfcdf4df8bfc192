// Stand-in for React Native's OkHttpClientProvider: the networking client's builder (no timeouts) and the settable factory (stubs/, see README).
package com.facebook.react.modules.network;

import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;

public final class OkHttpClientProvider {
  private static volatile OkHttpClientFactory sFactory;

  private OkHttpClientProvider() {}

  public static void setOkHttpClientFactory(OkHttpClientFactory factory) {
    sFactory = factory;
  }

  /** A new client from the factory when one is set, otherwise from createClientBuilder(). */
  public static OkHttpClient createClient() {
    OkHttpClientFactory factory = sFactory;
    return factory != null ? factory.createNewNetworkModuleClient() : createClientBuilder().build();
  }

  public static OkHttpClient.Builder createClientBuilder() {
    return new OkHttpClient.Builder()
        .connectTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS);
  }
}
