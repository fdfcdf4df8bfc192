/*
 * Reads and writes PermissionTrackingEventData as a JSON object, mapping "type" to component and
 * "action" to action through one shared String adapter. fromJson gathers both fields in any order,
 * skips unknown keys, and builds the object only after the closing brace.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class PermissionTrackingEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PermissionTrackingEventData>() {
  /**
   * Index order matters: selectName returns 0 for "type" and 1 for "action", matching the when
   * branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "action")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "component")

  public override fun toString(): String =
      buildString(49) {
        append("GeneratedJsonAdapter(").append("PermissionTrackingEventData").append(')')
      }

  public override fun fromJson(reader: JsonReader): PermissionTrackingEventData {
    var component: String? = null
    var action: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys give -1; a repeated key overwrites the earlier value, so the last one wins.
      when (reader.selectName(options)) {
        0 -> component = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("component",
            "type", reader)
        1 -> action = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("action",
            "action", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key absent from the input is reported as missing, while an explicit JSON null already
    // failed above as unexpected.
    return PermissionTrackingEventData(
        component = component ?: throw Util.missingProperty("component", "type", reader),
        action = action ?: throw Util.missingProperty("action", "action", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PermissionTrackingEventData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.component)
    writer.name("action")
    stringAdapter.toJson(writer, value_.action)
    writer.endObject()
  }
}
