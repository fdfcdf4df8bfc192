/*
 * Encodes and decodes the merchant part of a log event as two indexed elements, country then app.
 * childSerializers, deserialize and serialize must all keep that index order, because the seen
 * mask and the value list follow it.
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
 * A serializer for the [LogMerchantDto] class.
 */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal object CountryCodeGeneratedSerializer : GeneratedSerializer<LogMerchantDto> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.analytics.LogMerchantDto", this, 2).apply {
            // country is declared required, but its serializer is nullable, so the key must appear
            // while its value may be null.
            addElement("country", false)
            addElement("app", true)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        LogPlatformDtoSerializer.nullable,
    )

    override fun deserialize(decoder: Decoder): LogMerchantDto {
        val (seen, v) = decodeElements(decoder)
        // The mask 0b1 names only element 0, country; app, bit 1, may be missing.
        requireElements(seen, 0b1, descriptor, Unit)
        return LogMerchantDto(
            country = v[0] as String?,
            app = v[1] as LogPlatformDto?,
        )
    }

    /**
     * The map gives element 1 (app) null as its default, matching the optional flag set on it in
     * the descriptor.
     */
    override fun serialize(encoder: Encoder, value: LogMerchantDto) = encodeElements(
        encoder, mapOf(1 to null), value.country, value.app
    )
}
