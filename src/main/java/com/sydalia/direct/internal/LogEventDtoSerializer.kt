/*
 * Converts LogEventDto to and from occurrenceTime, type and metadata. type goes through
 * CallSource2's serializer and metadata through LogEventMetadataSerializer. Only type and metadata
 * are required; when occurrenceTime is absent, the value comes from LogEventDto's own constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * A serializer for the [LogEventDto] class.
 * The occurrence time defaults to the time of writing, so it is left out only when it equals that.
 */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal object LogEventDtoSerializer : GeneratedSerializer<LogEventDto> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.analytics.LogEventDto", this, 3).apply {
            addElement("occurrenceTime", true)
            addElement("type", false)
            addElement("metadata", false)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        CallSource2.serializer(),
        LogEventMetadataSerializer,
    )

    override fun deserialize(decoder: Decoder): LogEventDto {
        val (seen, v) = decodeElements(decoder)
        // 0b110 sets bits 1 and 2, so type and metadata must be present, while occurrenceTime at
        // bit 0 may be missing.
        requireElements(seen, 0b110, descriptor, Unit)
        val event = LogEventDto(type = v[1] as CallSource2, metadata = v[2] as LogMetadataDto)
        // The copy happens only when bit 0 was seen, so a decoded time replaces the one set by the
        // constructor.
        return if (seen and 0b1 != 0) event.copy(occurrenceTime = v[0] as String) else event
    }

    /**
     * The default is found by building a second LogEventDto from the same type and metadata, so
     * the comparison is with a time made during this call.
     */
    override fun serialize(encoder: Encoder, value: LogEventDto) = encodeElements(
        encoder, mapOf(0 to LogEventDto(type = value.type, metadata = value.metadata).occurrenceTime), value.occurrenceTime, value.type, value.metadata
    )
}
