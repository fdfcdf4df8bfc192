/*
 * Converts LogRequestDto to and from baseUrl, path, query and method, all nullable strings that
 * must all be present on input. Null is allowed as a value, but no element is optional, and
 * serialize writes all four elements because it has no defaults to skip.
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
 * A serializer for the [LogRequestDto] class.
 */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal object LogRequestDtoSerializer : GeneratedSerializer<LogRequestDto> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.analytics.LogRequestDto", this, 4).apply {
            addElement("baseUrl", false)
            addElement("path", false)
            addElement("query", false)
            addElement("method", false)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
    )

    override fun deserialize(decoder: Decoder): LogRequestDto {
        val (seen, v) = decodeElements(decoder)
        // 0b1111 requires all four bits; if query (bit 2) is missing, seen stays at 0b1011 and the
        // check throws.
        requireElements(seen, 0b1111, descriptor, Unit)
        return LogRequestDto(
            baseUrl = v[0] as String?,
            path = v[1] as String?,
            query = v[2] as String?,
            method = v[3] as String?,
        )
    }

    /**
     * Because the defaults map is empty, a null element still goes out through the nullable path
     * and is never skipped by the default check.
     */
    override fun serialize(encoder: Encoder, value: LogRequestDto) = encodeElements(
        encoder, emptyMap(), value.baseUrl, value.path, value.query, value.method
    )
}
