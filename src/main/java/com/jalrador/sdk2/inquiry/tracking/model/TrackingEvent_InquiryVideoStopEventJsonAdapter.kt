/*
 * Turns an InquiryVideoStopEvent into a JSON object with "id", "data" and "created_at", and back
 * again. fromJson walks the object once, filling locals by the index that selectName reports, and
 * then checks the required strings. toJson writes the same three names through the same two
 * delegate adapters.
 */
package com.jalrador.sdk2.inquiry.tracking.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * // Reference: TrackingEvent$InquiryVideoStopEvent
 * ```
 */
internal class TrackingEvent_InquiryVideoStopEventJsonAdapter(moshi: Moshi) : JsonAdapter<TrackingEvent.InquiryVideoStopEvent>() {
    private val options = JsonReader.Options.of(
        "id",
        "data",
        "created_at",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "id")

    /**
     * Resolved as nullable, so a JSON null for "data" comes back as null rather than as an error.
     */
    private val nullableVideoTrackingEventDataAdapter: JsonAdapter<VideoTrackingEventData?> =
        moshi.adapter<VideoTrackingEventData?>(VideoTrackingEventData::class.java, emptySet(),
        "data")

    /**
     * 57 is 21 + 35 + 1, the length of the text appended below.
     */
    override fun toString(): String = buildString(57) { append("GeneratedJsonAdapter(").append("TrackingEvent.InquiryVideoStopEvent").append(')') }

    @Suppress("UNCHECKED_CAST")
    override fun fromJson(
        reader: JsonReader,
    ): TrackingEvent.InquiryVideoStopEvent {
        // The locals start as null so that missing keys can be told apart from present ones after
        // the loop.
        var id: String? = null
        var data: VideoTrackingEventData? = null
        var createdAt: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> id = this.stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("id", "id", reader)
                // Anything the delegate adapter throws for a malformed data object passes straight
                // out of fromJson.
                1 -> data = this.nullableVideoTrackingEventDataAdapter.fromJson(reader)
                2 -> createdAt = this.stringAdapter.fromJson(reader) ?:
                     throw Util.unexpectedNull("createdAt", "created_at", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping only the name would leave its value to be read as the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return TrackingEvent.InquiryVideoStopEvent(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
            data = data,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: TrackingEvent.InquiryVideoStopEvent?,
    ) {
        // The guard runs before beginObject, so nothing is written for a null input.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        this.stringAdapter.toJson(writer, value_.id)
        writer.name("data")
        this.nullableVideoTrackingEventDataAdapter.toJson(writer, value_.data)
        writer.name("created_at")
        this.stringAdapter.toJson(writer, value_.createdAt)
        writer.endObject()
    }
}
