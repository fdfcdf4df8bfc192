/*
 * Maps SelfieCaptureButtonEventData to and from a JSON object with the keys button_type and
 * button_state. The button type goes through Moshi's adapter for the SelfieCaptureButtonType enum
 * and must be present and non-null when reading. button_state is an optional string. Unknown keys
 * are skipped, and writing emits both keys in a fixed order.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SelfieCaptureButtonEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SelfieCaptureButtonEventData>() {
  /**
   * Index 0 is button_type and index 1 is button_state; the when branches below depend on this
   * order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("button_type", "button_state")

  /**
   * With no Json annotations on its constants, the enum reads and writes constant names, so
   * SHUTTER appears as "SHUTTER". A name that matches no constant fails to parse.
   */
  private val selfieCaptureButtonTypeAdapter: JsonAdapter<SelfieCaptureButtonType> =
    moshi.adapter(SelfieCaptureButtonType::class.java, emptySet(), "selfieCaptureButtonType")

  private val nullableStringAdapter: JsonAdapter<String?> =
    moshi.adapter(String::class.java, emptySet(), "buttonState")

  override fun toString(): String = buildString(50) {
    append("GeneratedJsonAdapter(").append("SelfieCaptureButtonEventData").append(')')
  }

  override fun fromJson(reader: JsonReader): SelfieCaptureButtonEventData {
    var selfieCaptureButtonType: SelfieCaptureButtonType? = null
    var buttonState: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // {"button_type":null} throws at once; {"button_state":"x"} reads fully, then throws below
        // for the missing button_type.
        0 -> selfieCaptureButtonType = selfieCaptureButtonTypeAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("selfieCaptureButtonType", "button_type", reader)
        1 -> buttonState = nullableStringAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"button_type":"CONTINUE","extra":1} gives CONTINUE with a null buttonState, and
    // extra is discarded.
    return SelfieCaptureButtonEventData(
      selfieCaptureButtonType = selfieCaptureButtonType
        ?: throw Util.missingProperty("selfieCaptureButtonType", "button_type", reader),
      buttonState = buttonState,
    )
  }

  override fun toJson(writer: JsonWriter, value_: SelfieCaptureButtonEventData?) {
    // A null value is rejected here; callers that need null support must wrap this adapter with
    // nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("button_type")
    selfieCaptureButtonTypeAdapter.toJson(writer, value_.selfieCaptureButtonType)
    writer.name("button_state")
    nullableStringAdapter.toJson(writer, value_.buttonState)
    writer.endObject()
  }
}
