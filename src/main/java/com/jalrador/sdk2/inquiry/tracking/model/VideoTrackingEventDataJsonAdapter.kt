/*
 * Reads and writes VideoTrackingEventData as a flat JSON object whose keys match the Kotlin names:
 * stepName, videoCaptureMethod and errorMsg. Every field is an optional string, so no key is
 * required, and {} reads as a value with all three fields null. One nullable string adapter serves
 * all three fields.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class VideoTrackingEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VideoTrackingEventData>() {
  /**
   * Unlike the other event data adapters, these keys are camelCase, with no snake_case renaming.
   */
  private val options: JsonReader.Options =
    JsonReader.Options.of("stepName", "videoCaptureMethod", "errorMsg")

  /**
   * The stepName label only names the property in Moshi's adapter lookup errors, even though this
   * adapter also reads the other two fields.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
    moshi.adapter(String::class.java, emptySet(), "stepName")

  override fun toString(): String = buildString(44) {
    append("GeneratedJsonAdapter(").append("VideoTrackingEventData").append(')')
  }

  override fun fromJson(reader: JsonReader): VideoTrackingEventData {
    var stepName: String? = null
    var videoCaptureMethod: String? = null
    var errorMsg: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> stepName = nullableStringAdapter.fromJson(reader)
        1 -> videoCaptureMethod = nullableStringAdapter.fromJson(reader)
        2 -> errorMsg = nullableStringAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Nothing here can throw for a missing key, because every field falls back to null.
    return VideoTrackingEventData(
      stepName = stepName,
      videoCaptureMethod = videoCaptureMethod,
      errorMsg = errorMsg,
    )
  }

  /**
   * With a writer's default settings a null value drops its key, so a value without an error
   * message omits errorMsg.
   */
  override fun toJson(writer: JsonWriter, value_: VideoTrackingEventData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("stepName")
    nullableStringAdapter.toJson(writer, value_.stepName)
    writer.name("videoCaptureMethod")
    nullableStringAdapter.toJson(writer, value_.videoCaptureMethod)
    writer.name("errorMsg")
    nullableStringAdapter.toJson(writer, value_.errorMsg)
    writer.endObject()
  }
}
