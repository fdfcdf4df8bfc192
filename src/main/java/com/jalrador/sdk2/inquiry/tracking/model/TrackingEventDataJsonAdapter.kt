/*
 * Reads and writes TrackingEventData as a JSON object keyed "pageName" and "stepName", sending
 * both values through one nullable String adapter taken from the supplied Moshi. Reading accepts
 * missing, null and unknown keys and leaves absent fields null. Writing emits both keys every
 * time, including when they are null.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class TrackingEventDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TrackingEventData>() {
  /**
   * The index order here decides the when branches in fromJson, with 0 for pageName and 1 for
   * stepName, so the two must stay in step.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("pageName", "stepName")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "pageName")

  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("TrackingEventData").append(')') }

  public override fun fromJson(reader: JsonReader): TrackingEventData {
    var pageName: String? = null
    var stepName: String? = null
    reader.beginObject()
    // A repeated key overwrites the earlier value, and a key that never appears leaves its field
    // null.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> pageName = nullableStringAdapter.fromJson(reader)
        1 -> stepName = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return TrackingEventData(
        pageName = pageName,
        stepName = stepName,
    )
  }

  public override fun toJson(writer: JsonWriter, value_: TrackingEventData?) {
    // Only a null object is rejected here, while null field values inside it are written as JSON
    // nulls.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pageName")
    nullableStringAdapter.toJson(writer, value_.pageName)
    writer.name("stepName")
    nullableStringAdapter.toJson(writer, value_.stepName)
    writer.endObject()
  }
}
