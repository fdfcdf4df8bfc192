/*
 * Converts LogPlatformDto to and from name, version and identifier, all of them nullable strings.
 * On input, name and version must be present even though their value may be null, while identifier
 * may be missing entirely.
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
 * A serializer for the [LogPlatformDto] class.
 */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal object LogPlatformDtoSerializer : GeneratedSerializer<LogPlatformDto> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.analytics.LogPlatformDto", this, 3).apply {
            addElement("name", false)
            addElement("version", false)
            addElement("identifier", true)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
    )

    override fun deserialize(decoder: Decoder): LogPlatformDto {
        val (seen, v) = decodeElements(decoder)
        // 0b11 requires bits 0 and 1; input that carries only identifier gives seen 0b100, which
        // fails and reports name and version as missing.
        requireElements(seen, 0b11, descriptor, Unit)
        return LogPlatformDto(
            name = v[0] as String?,
            version = v[1] as String?,
            identifier = v[2] as String?,
        )
    }

    /**
     * Only identifier, at index 2, has a null default, so only a null identifier can be left out;
     * name and version are written even when they are null.
     */
    override fun serialize(encoder: Encoder, value: LogPlatformDto) = encodeElements(
        encoder, mapOf(2 to null), value.name, value.version, value.identifier
    )
}
