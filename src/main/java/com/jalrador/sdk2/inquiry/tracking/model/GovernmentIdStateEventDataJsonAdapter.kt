/*
 * Reads and writes GovernmentIdStateEventData as a JSON object with the keys state, capture_method
 * and data. Reading accepts keys in any order and skips unknown ones. It requires state to be
 * present and non-null, while capture_method and data may be absent or null. Writing emits the
 * three keys in a fixed order; with a writer's default settings, a null value drops its key.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class GovernmentIdStateEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GovernmentIdStateEventData>() {
  /**
   * selectName returns a key's index in this list (state 0, capture_method 1, data 2), or -1 for
   * any other key, so the when branches must match this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("state", "capture_method", "data")

  /**
   * The third argument only names the property in Moshi's adapter lookup errors; it does not
   * change the JSON key.
   */
  private val govIdCaptureStateAdapter: JsonAdapter<GovIdCaptureState> =
    moshi.adapter(GovIdCaptureState::class.java, emptySet(), "govIdCaptureState")

  private val nullableGovIdCaptureMethodAdapter: JsonAdapter<GovIdCaptureMethod?> =
    moshi.adapter(GovIdCaptureMethod::class.java, emptySet(), "captureMethod")

  private val nullableStringAdapter: JsonAdapter<String?> =
    moshi.adapter(String::class.java, emptySet(), "extraData")

  override fun toString(): String = buildString(48) {
    append("GeneratedJsonAdapter(").append("GovernmentIdStateEventData").append(')')
  }

  override fun fromJson(reader: JsonReader): GovernmentIdStateEventData {
    var govIdCaptureState: GovIdCaptureState? = null
    var captureMethod: GovIdCaptureMethod? = null
    var extraData: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null for state fails at once, naming both the Kotlin property and the JSON
        // key. A repeated key simply overwrites the earlier value.
        0 -> govIdCaptureState = govIdCaptureStateAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("govIdCaptureState", "state", reader)
        1 -> captureMethod = nullableGovIdCaptureMethodAdapter.fromJson(reader)
        2 -> extraData = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Discards an unknown key together with its whole value, nested objects included, so
          // extra fields do not break parsing.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing state key throws here, after the object is consumed; for example {"data":"x"}
    // fails with a missing-property error for state.
    return GovernmentIdStateEventData(
      govIdCaptureState = govIdCaptureState
        ?: throw Util.missingProperty("govIdCaptureState", "state", reader),
      captureMethod = captureMethod,
      extraData = extraData,
    )
  }

  override fun toJson(writer: JsonWriter, value_: GovernmentIdStateEventData?) {
    // A null value is rejected; callers that need null support must wrap this adapter with
    // nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("state")
    govIdCaptureStateAdapter.toJson(writer, value_.govIdCaptureState)
    writer.name("capture_method")
    nullableGovIdCaptureMethodAdapter.toJson(writer, value_.captureMethod)
    writer.name("data")
    nullableStringAdapter.toJson(writer, value_.extraData)
    writer.endObject()
  }
}
