/*
 * Converts LogResponseDto to and from statusCode, result, latency and error. result is read
 * through CallOutcome's serializer and error through ErrorBodySerializer. All four elements are
 * optional and nullable, so a response record with only some fields set round-trips with nulls in
 * the others.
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
 * A serializer for the [LogResponseDto] class.
 */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal object Payload2Serializer : GeneratedSerializer<LogResponseDto> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.analytics.LogResponseDto", this, 4).apply {
            addElement("statusCode", true)
            addElement("result", true)
            addElement("latency", true)
            addElement("error", true)
        }

    /**
     * The index order matches the descriptor: an Int status, a CallOutcome result, a Long latency,
     * and then the nested ErrorBody.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        Int.serializer().nullable,
        CallOutcome.serializer().nullable,
        Long.serializer().nullable,
        ErrorBodySerializer.nullable,
    )

    override fun deserialize(decoder: Decoder): LogResponseDto {
        val (seen, v) = decodeElements(decoder)
        // Mask 0 demands no element, so this call never throws.
        requireElements(seen, 0b0, descriptor, Unit)
        return LogResponseDto(
            statusCode = v[0] as Int?,
            result = v[1] as CallOutcome?,
            latency = v[2] as Long?,
            error = v[3] as ErrorBody?,
        )
    }

    /**
     * Every element's default is null, so a response that has only a status code writes just
     * statusCode unless the format asks for defaults.
     */
    override fun serialize(encoder: Encoder, value: LogResponseDto) = encodeElements(
        encoder, mapOf(0 to null, 1 to null, 2 to null, 3 to null), value.statusCode, value.result, value.latency, value.error
    )
}
