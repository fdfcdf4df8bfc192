/*
 * Builds TrackingEventsLoggerImpl instances by combining three injected dependencies with an
 * inquiry id that the caller supplies at the time of the call. The constructor stores only the
 * Context, TrackingEventsCache and Moshi providers, and get(inquiryId) resolves them.
 */
package com.jalrador.sdk2.inquiry.tracking;

import android.content.Context;

import com.squareup.moshi.Moshi;

import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class TrackingEventsLoggerImpl_Factory {
  private final Provider<Context> contextProvider;

  private final Provider<TrackingEventsCache> cacheProvider;

  private final Provider<Moshi> moshiProvider;

  public TrackingEventsLoggerImpl_Factory(Provider<Context> contextProvider,
      Provider<TrackingEventsCache> cacheProvider, Provider<Moshi> moshiProvider) {
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.moshiProvider = moshiProvider;
  }

  // This overload accepts javax.inject providers and wraps each one with
  // Providers.asDaggerProvider, so the stored fields are dagger Provider instances whichever
  // create overload is used.
  public static TrackingEventsLoggerImpl_Factory create(
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<TrackingEventsCache> cacheProvider,
      javax.inject.Provider<Moshi> moshiProvider) {
    return new TrackingEventsLoggerImpl_Factory(Providers.<Context>asDaggerProvider(contextProvider), Providers.<TrackingEventsCache>asDaggerProvider(cacheProvider), Providers.<Moshi>asDaggerProvider(moshiProvider));
  }

  public static TrackingEventsLoggerImpl_Factory create(Provider<Context> contextProvider,
      Provider<TrackingEventsCache> cacheProvider, Provider<Moshi> moshiProvider) {
    return new TrackingEventsLoggerImpl_Factory(contextProvider, cacheProvider, moshiProvider);
  }

  public static TrackingEventsLoggerImpl newInstance(Context context, TrackingEventsCache cache,
      Moshi moshi, String inquiryId) {
    return new TrackingEventsLoggerImpl(context, cache, moshi, inquiryId);
  }

  // Each call asks all three providers again and constructs a new logger, so a distinct inquiryId
  // yields a separate instance rather than a shared one.
  public TrackingEventsLoggerImpl get(String inquiryId) {
    return newInstance(contextProvider.get(), cacheProvider.get(), moshiProvider.get(), inquiryId);
  }
}
