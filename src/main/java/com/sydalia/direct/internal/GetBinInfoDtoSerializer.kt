/*
 * Converts GetBinInfoDto to and from three string elements, apiKey, bin and country, in that index
 * order, using the shared element helpers. All three are required and non-nullable, so decoding
 * fails and reports the missing names unless each one was read.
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
 * A serializer for the [GetBinInfoDto] class.
 */
@OptIn(InternalSerializationApi::class)
internal object GetBinInfoDtoSerializer : GeneratedSerializer<GetBinInfoDto> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.service.dto.GetBinInfoDto", this, 3).apply {
            addElement("apiKey", false)
            addElement("bin", false)
            addElement("country", false)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer(),
    )

    override fun deserialize(decoder: Decoder): GetBinInfoDto {
        val (seen, v) = decodeElements(decoder)
        // 0b111 sets bits 0 to 2; if only apiKey and bin are read, seen is 0b011, the check fails,
        // and country is reported as missing.
        requireElements(seen, 0b111, descriptor, Unit)
        return GetBinInfoDto(v[0] as String, v[1] as String, v[2] as String)
    }

    /**
     * No defaults map is passed, so every field is written.
     */
    override fun serialize(encoder: Encoder, value: GetBinInfoDto) = encodeElements(encoder, value.apiKey, value.bin, value.country)
}
