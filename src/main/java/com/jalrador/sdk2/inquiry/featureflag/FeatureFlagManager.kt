package com.jalrador.sdk2.inquiry.featureflag

import javax.inject.Inject
import javax.inject.Singleton

/** A boolean feature flag, by the key the API uses, with its value when the API sends none. */
open class FeatureFlag(val key: String, val defaultValue: Boolean = false)

object K0000DesignFlag : FeatureFlag("k0000-design")
object SelfieRedesignMobileSdkFeatureFlag : FeatureFlag("selfie-redesign-mobile-sdk")
object TrackingEventsMobileSdkFeatureFlag : FeatureFlag("tracking-events-mobile-sdk")

/** The flag values of the current session, as loaded by FeatureFlagWorker. */
@Singleton
class FeatureFlagManager @Inject constructor() {
  @Volatile private var values: Map<String, Boolean> = emptyMap()

  fun set(values: Map<String, Boolean>) {
    this.values = values
  }

  fun get(flag: FeatureFlag): Boolean = values[flag.key] ?: flag.defaultValue
}
