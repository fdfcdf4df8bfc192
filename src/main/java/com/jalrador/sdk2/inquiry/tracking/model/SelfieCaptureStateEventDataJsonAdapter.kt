/*
 * Maps SelfieCaptureStateEventData to and from a JSON object with the keys state, capture_method,
 * pose and data. Only state is required and non-null, and it is read through the adapter for the
 * SelfieCaptureState enum. The other three are optional strings that share one string adapter.
 * Reading accepts keys in any order and skips unknown ones, and writing emits all four keys in a
 * fixed order.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SelfieCaptureStateEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SelfieCaptureStateEventData>() {
  /**
   * Indices 0 to 3 follow this list, and the when branches below rely on that order.
   */
  private val options: JsonReader.Options =
    JsonReader.Options.of("state", "capture_method", "pose", "data")

  private val selfieCaptureStateAdapter: JsonAdapter<SelfieCaptureState> =
    moshi.adapter(SelfieCaptureState::class.java, emptySet(), "selfieCaptureState")

  /**
   * Shared by capture_method, pose and data; its captureMethod label only names the property in
   * Moshi's adapter lookup errors.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
    moshi.adapter(String::class.java, emptySet(), "captureMethod")

  override fun toString(): String = buildString(49) {
    append("GeneratedJsonAdapter(").append("SelfieCaptureStateEventData").append(')')
  }

  override fun fromJson(reader: JsonReader): SelfieCaptureStateEventData {
    var selfieCaptureState: SelfieCaptureState? = null
    var captureMethod: String? = null
    var pose: String? = null
    var extraData: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null fails here, and a string that names no enum constant fails in the enum
        // adapter.
        0 -> selfieCaptureState = selfieCaptureStateAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("selfieCaptureState", "state", reader)
        // These three keys accept null or absence alike, and each leaves its variable null.
        1 -> captureMethod = nullableStringAdapter.fromJson(reader)
        2 -> pose = nullableStringAdapter.fromJson(reader)
        3 -> extraData = nullableStringAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // {"pose":"left"} with no state key throws a missing-property error naming selfieCaptureState
    // and state, even though pose was read.
    return SelfieCaptureStateEventData(
      selfieCaptureState = selfieCaptureState
        ?: throw Util.missingProperty("selfieCaptureState", "state", reader),
      captureMethod = captureMethod,
      pose = pose,
      extraData = extraData,
    )
  }

  override fun toJson(writer: JsonWriter, value_: SelfieCaptureStateEventData?) {
    // A null value is rejected; callers that need null support must wrap this adapter with
    // nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("state")
    selfieCaptureStateAdapter.toJson(writer, value_.selfieCaptureState)
    writer.name("capture_method")
    nullableStringAdapter.toJson(writer, value_.captureMethod)
    writer.name("pose")
    nullableStringAdapter.toJson(writer, value_.pose)
    writer.name("data")
    nullableStringAdapter.toJson(writer, value_.extraData)
    writer.endObject()
  }
}
