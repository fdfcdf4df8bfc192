/*
 * Converts TokenizeCardDto to and from seven required elements: holder name, card number, cvv,
 * expiration month and expiration year as Ints, country code and api key. decodeElements fills an
 * array by index and requireElements checks that every element was read. The array is then cast
 * position by position into the constructor, so the descriptor, childSerializers and constructor
 * order must all agree.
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
 * A serializer for the [TokenizeCardDto] class.
 */
@OptIn(InternalSerializationApi::class)
internal object TokenizeCardDtoSerializer : GeneratedSerializer<TokenizeCardDto> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.service.dto.TokenizeCardDto", this, 7).apply {
            addElement("holderName", false)
            addElement("cardNumber", false)
            addElement("cvv", false)
            addElement("expirationMonth", false)
            addElement("expirationYear", false)
            addElement("countryCode", false)
            addElement("apiKey", false)
        }

    /**
     * Indexes 3 and 4 are Ints; every other element is a non-nullable string.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer(),
        Int.serializer(),
        Int.serializer(),
        String.serializer(),
        String.serializer(),
    )

    override fun deserialize(decoder: Decoder): TokenizeCardDto {
        val (seen, v) = decodeElements(decoder)
        // 0b1111111 sets bits 0 to 6, one per element; leaving out cvv (bit 2) gives 0b1111011,
        // and the check fails.
        requireElements(seen, 0b1111111, descriptor, Unit)
        return TokenizeCardDto(
            v[0] as String, v[1] as String, v[2] as String, v[3] as Int, v[4] as Int, v[5] as String, v[6] as String
        )
    }

    /**
     * No defaults are passed, so all seven fields are always written.
     */
    override fun serialize(encoder: Encoder, value: TokenizeCardDto) = encodeElements(
        encoder, value.holderName, value.cardNumber, value.cvv, value.expirationMonth, value.expirationYear,
        value.countryCode, value.apiKey
    )
}
