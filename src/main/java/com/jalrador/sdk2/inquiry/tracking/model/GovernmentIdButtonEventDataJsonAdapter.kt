/*
 * Reads and writes GovernmentIdButtonEventData as a JSON object with the keys button_type and
 * button_state, passing each value to an adapter taken from the shared Moshi instance. fromJson
 * gathers fields in any order into locals, skips unknown keys, and then builds the data class.
 * toJson always writes both keys, including a null button_state.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class GovernmentIdButtonEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GovernmentIdButtonEventData>() {

  /**
   * selectName returns an index into this list, so 0 means button_type and 1 means button_state;
   * reordering it requires changing the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("button_type", "button_state")

  private val govIdCaptureButtonTypeAdapter = moshi.adapter<GovIdCaptureButtonType>(
    GovIdCaptureButtonType::class.java,
    emptySet(),
    "govIdCaptureButtonType"
  )

  private val nullableStringAdapter = moshi.adapter<String?>(
    String::class.java,
    emptySet(),
    "buttonState"
  )

  override fun toString(): String = buildString(49) {
    append("GeneratedJsonAdapter(")
    append("GovernmentIdButtonEventData")
    append(')')
  }

  override fun fromJson(reader: JsonReader): GovernmentIdButtonEventData {
    var govIdCaptureButtonType: GovIdCaptureButtonType? = null

    var buttonState: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for button_type throws here at once, while a missing key is only
        // caught after endObject.
        0 -> govIdCaptureButtonType =
          govIdCaptureButtonTypeAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull(
                  "govIdCaptureButtonType", "button_type", reader
              )

        1 -> buttonState = nullableStringAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GovernmentIdButtonEventData(
        govIdCaptureButtonType = govIdCaptureButtonType ?: throw
            Util.missingProperty("govIdCaptureButtonType", "button_type", reader),

        buttonState = buttonState
    )
  }

  override fun toJson(writer: JsonWriter, value: GovernmentIdButtonEventData?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("button_type")
    govIdCaptureButtonTypeAdapter.toJson(writer, value.govIdCaptureButtonType)

    writer.name("button_state")
    nullableStringAdapter.toJson(writer, value.buttonState)

    writer.endObject()
  }
}
