/*
 * Reads and writes the token answer of the tokenize call, which has a single element. The
 * descriptor, child serializers, decode and encode all use that one index, 0.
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
 * A serializer for the [CardTokenDto] class.
 */
@OptIn(InternalSerializationApi::class)
internal object CardTokenDtoSerializer : GeneratedSerializer<CardTokenDto> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.service.dto.CardTokenDto", this, 1).apply {
            addElement("token", false)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
    )

    override fun deserialize(decoder: Decoder): CardTokenDto {
        val (seen, v) = decodeElements(decoder)
        // The mask 0b1 lists element 0, the token, which the descriptor marks as not optional.
        requireElements(seen, 0b1, descriptor, Unit)
        return CardTokenDto(v[0] as String)
    }

    /**
     * The token is written as element 0, the only element.
     */
    override fun serialize(encoder: Encoder, value: CardTokenDto) = encodeElements(encoder, value.token)
}
