/*
 * Reads and writes TrackingEvent.InquiryBackgroundEvent as a JSON object keyed "id", "data" and
 * "created_at", with the last key mapped to the createdAt property. Both strings go through a
 * non-null String adapter, and data is handed to whatever adapter Moshi returns for
 * TrackingEventData. The fields id and created_at are required and non-null, while data may be
 * absent or null. Unknown keys are skipped.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class TrackingEvent_InquiryBackgroundEventJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TrackingEvent.InquiryBackgroundEvent>() {
  /**
   * Each name's position selects a when branch in fromJson: 0 for id, 1 for data and 2 for
   * created_at.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "data", "created_at")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val nullableTrackingEventDataAdapter: JsonAdapter<TrackingEventData?> = moshi.adapter(TrackingEventData::class.java, emptySet(), "data")

  public override fun toString(): String = buildString(58) {
      append("GeneratedJsonAdapter(").append("TrackingEvent.InquiryBackgroundEvent").append(')') }

  public override fun fromJson(reader: JsonReader): TrackingEvent.InquiryBackgroundEvent {
    var id: String? = null
    var data: TrackingEventData? = null
    var createdAt: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for id or created_at throws at once, and the error names both the
        // Kotlin property and the JSON key.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> data = nullableTrackingEventDataAdapter.fromJson(reader)
        2 -> createdAt = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("createdAt", "created_at", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing keys are detected only after the whole object is read. For example, {"id":"a"} fails
    // here on created_at, while data simply stays null.
    return TrackingEvent.InquiryBackgroundEvent(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        data = data,
        createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
    )
  }

  /**
   * Writes all three keys in a fixed order and emits "data": null when data is null.
   */
  public override fun toJson(writer: JsonWriter, value_: TrackingEvent.InquiryBackgroundEvent?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("data")
    nullableTrackingEventDataAdapter.toJson(writer, value_.data)
    writer.name("created_at")
    stringAdapter.toJson(writer, value_.createdAt)
    writer.endObject()
  }
}
