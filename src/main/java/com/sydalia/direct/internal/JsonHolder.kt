package com.sydalia.direct.internal

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

internal object JsonHolder {

  @OptIn(ExperimentalSerializationApi::class)
  internal val json = Json {
    // Keys the DTOs don't declare are skipped rather than failing the decode.
    ignoreUnknownKeys = true
    useAlternativeNames = false
    isLenient = true
    allowSpecialFloatingPointValues = false
    allowStructuredMapKeys = false
    prettyPrint = false
  }

  /** For log events: defaults such as occurrenceTime, platform and sdk are written, nulls left out. */
  internal val logJson = Json(builderAction = JsonConfig.instance)

}
