/*
 * Converts LogMetadataDto to and from four optional, nullable elements: an ErrorBody through
 * ErrorBodySerializer, a result string, a LogRequestDto through LogRequestDtoSerializer and a
 * LogResponseDto through Payload2Serializer. Nesting goes through these child serializers, so when
 * LogEventDtoSerializer writes a whole event it calls this serializer, which then calls the
 * others.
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
 * A serializer for the [LogMetadataDto] class.
 */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal object LogEventMetadataSerializer : GeneratedSerializer<LogMetadataDto> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.analytics.LogMetadataDto", this, 4).apply {
            addElement("error", true)
            addElement("result", true)
            addElement("request", true)
            addElement("response", true)
        }

    /**
     * Each child is wrapped in nullable, so an element holding null is encoded and decoded as null
     * instead of failing.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        ErrorBodySerializer.nullable,
        String.serializer().nullable,
        LogRequestDtoSerializer.nullable,
        Payload2Serializer.nullable,
    )

    override fun deserialize(decoder: Decoder): LogMetadataDto {
        val (seen, v) = decodeElements(decoder)
        requireElements(seen, 0b0, descriptor, Unit)
        return LogMetadataDto(
            error = v[0] as ErrorBody?,
            result = v[1] as String?,
            request = v[2] as LogRequestDto?,
            response = v[3] as LogResponseDto?,
        )
    }

    /**
     * Every element's default is null, so missing parts of the metadata are dropped from the
     * output unless the format asks for defaults.
     */
    override fun serialize(encoder: Encoder, value: LogMetadataDto) = encodeElements(
        encoder, mapOf(0 to null, 1 to null, 2 to null, 3 to null), value.error, value.result, value.request, value.response
    )
}
