/*
 * Maps SelfiePoseEventData to and from a JSON object with the keys pose and capture_method, both
 * enum-typed and both required. Unlike the other event data adapters here, neither field is
 * optional: an absent key or an explicit null for either one throws when reading. Unknown keys are
 * skipped, and writing emits both keys in a fixed order.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SelfiePoseEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SelfiePoseEventData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("pose", "capture_method")

  private val selfiePoseTypeAdapter: JsonAdapter<SelfiePoseType> =
    moshi.adapter(SelfiePoseType::class.java, emptySet(), "poseType")

  /**
   * Here capture_method is the SelfieCaptureMethod enum, whereas the selfie state event data
   * writes capture_method as a plain string.
   */
  private val selfieCaptureMethodAdapter: JsonAdapter<SelfieCaptureMethod> =
    moshi.adapter(SelfieCaptureMethod::class.java, emptySet(), "captureMethod")

  override fun toString(): String = buildString(41) {
    append("GeneratedJsonAdapter(").append("SelfiePoseEventData").append(')')
  }

  override fun fromJson(reader: JsonReader): SelfiePoseEventData {
    var poseType: SelfiePoseType? = null
    var captureMethod: SelfieCaptureMethod? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Each branch rejects an explicit null at once, naming the Kotlin property and the JSON
        // key.
        0 -> poseType = selfiePoseTypeAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("poseType", "pose", reader)
        1 -> captureMethod = selfieCaptureMethodAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("captureMethod", "capture_method", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Pose is checked first, so an object missing both keys reports only pose.
    return SelfiePoseEventData(
      poseType = poseType ?: throw Util.missingProperty("poseType", "pose", reader),
      captureMethod = captureMethod
        ?: throw Util.missingProperty("captureMethod", "capture_method", reader),
    )
  }

  override fun toJson(writer: JsonWriter, value_: SelfiePoseEventData?) {
    // A null value is rejected; callers that need null support must wrap this adapter with
    // nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pose")
    selfiePoseTypeAdapter.toJson(writer, value_.poseType)
    writer.name("capture_method")
    selfieCaptureMethodAdapter.toJson(writer, value_.captureMethod)
    writer.endObject()
  }
}
