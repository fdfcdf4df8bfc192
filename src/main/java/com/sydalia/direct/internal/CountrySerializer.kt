/*
 * Hand-written kotlinx.serialization serializer for Country that writes and reads four elements in
 * a fixed index order: countryCode, name, version and cards. These map to code, name, version and
 * cards. Decoding accepts both sequential and indexed input, records each element it reads as a
 * bit in a mask, and fails if any of the four is absent. Visibility checks are suppressed so the
 * file can use the library's internal generated-serializer types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
internal object CountrySerializer : GeneratedSerializer<Country> {

    /**
     * Shared by childSerializers, serialize and deserialize so that element 3 is encoded and
     * decoded the same way in each.
     */
    private val cardsSerializer: KSerializer<List<CardBrandDto>> = ListSerializer(CardBrandDto.serializer())

    /**
     * The names and order here fix the indices 0 to 3 used below; none of the elements is
     * optional, which matches the all-bits-set check in deserialize.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        serialName = "com.sydalia.direct.internal.data.Country",
        generatedSerializer = this,
        elementsCount = 4,
    ).apply {
        addElement("countryCode", isOptional = false)
        addElement("name", isOptional = false)
        addElement("version", isOptional = false)
        addElement("cards", isOptional = false)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        Int.serializer(),
        cardsSerializer,
    )

    override fun serialize(encoder: Encoder, value: Country) {
        encoder.encodeStructure(descriptor) {
            encodeStringElement(descriptor, 0, value.code)
            encodeStringElement(descriptor, 1, value.name)
            encodeIntElement(descriptor, 2, value.version)
            encodeSerializableElement(descriptor, 3, cardsSerializer, value.cards)
        }
    }

    override fun deserialize(decoder: Decoder): Country {
        // Bit i is set once element i has been read, so 0b1111 means all four arrived.
        var seen = 0
        var code: String = ""
        var name: String = ""
        var version = 0
        var cards: List<CardBrandDto>? = null
        decoder.decodeStructure(descriptor) {
            // When the format promises every element in order, all four are read directly and the
            // mask is filled in one step.
            if (decodeSequentially()) {
                code = decodeStringElement(descriptor, 0)
                name = decodeStringElement(descriptor, 1)
                version = decodeIntElement(descriptor, 2)
                cards = decodeSerializableElement(descriptor, 3, cardsSerializer, null)
                seen = 0b1111
            } else {
                var done = false
                var index = -1
                while (!done) {
                    when (decodeElementIndex(descriptor).also { index = it }) {
                        0 -> {
                            code = decodeStringElement(descriptor, index)
                            seen = seen or (1 shl index)
                        }
                        1 -> {
                            name = decodeStringElement(descriptor, index)
                            seen = seen or (1 shl index)
                        }
                        2 -> {
                            version = decodeIntElement(descriptor, index)
                            seen = seen or (1 shl index)
                        }
                        3 -> {
                            // The cards read earlier are handed to the list serializer as the
                            // previous value if the key appears again.
                            cards = decodeSerializableElement(descriptor, index, cardsSerializer, cards)
                            seen = seen or (1 shl index)
                        }
                        CompositeDecoder.DECODE_DONE -> done = true
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }
        // all four fields are required
        if (seen and 0b1111 != 0b1111) {
            // For example, seen = 0b1011 lacks bit 2, so the exception reports version as missing.
            throwMissingFieldException(seen, 0b1111, descriptor)
        }
        // Bit 3 being set guarantees that cards was assigned, so the non-null assertion holds.
        return Country(code, name, version, cards!!)
    }
}
