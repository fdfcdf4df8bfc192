/*
 * Reads and writes BrandImageDto as a four-element structure of density, size, background and url,
 * in that order. The descriptor fixes each element's name and index, and both directions use those
 * indices. childSerializers gives the per-element serializers in the same order. Deserialization
 * either reads all four elements straight through, when the decoder allows sequential decoding, or
 * loops over the indices the decoder reports. In the loop it sets one bit in a mask for each
 * element it reads, then passes the mask and the collected values to a BrandImageDto constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
internal object BrandImageDtoSerializer : GeneratedSerializer<BrandImageDto> {
    /**
     * Each addElement call fixes the next index, 0 to 3, and false marks the element as not
     * optional; the count of 4 must equal the number of elements added.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.service.dto.BrandImageDto", this, 4)
            .also { pluginClassDesc ->
                pluginClassDesc.addElement("density", false)
                pluginClassDesc.addElement("size", false)
                pluginClassDesc.addElement("background", false)
                pluginClassDesc.addElement("url", false)
            }

    /**
     * The order must match the descriptor indices, because the plugin machinery pairs entry i with
     * element i.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        IconDensity.serializer(),
        IconStyle.serializer(),
        Boolean.serializer(),
        String.serializer()
    )

    override fun deserialize(decoder: Decoder):  BrandImageDto {
        val dec = decoder.beginStructure(descriptor)
        var bitMask0: Int
        var localDensity: IconDensity?
        var localSize: IconStyle?
        var localBackground: Boolean
        var localUrl: String?
        if (dec.decodeSequentially()) {
            localDensity = dec.decodeSerializableElement(descriptor, 0, IconDensity.serializer(), null)
            localSize = dec.decodeSerializableElement(descriptor, 1, IconStyle.serializer(), null)
            localBackground = dec.decodeBooleanElement(descriptor, 2)
            localUrl = dec.decodeStringElement(descriptor, 3)
            // All four elements were read
            bitMask0 = 0xF
        } else {
            // Start with no bits set and placeholder values; an element that never arrives keeps
            // its null or false and leaves its bit clear.
            bitMask0 = 0
            localDensity = null
            localSize = null
            localBackground = false
            localUrl = null
            loop@ while (true) {
                // The decoder names the next element, so elements may come in any order; a
                // repeated index is read again, overwrites the value and sets the same bit again.
                when (val index = dec.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> {
                        break@loop
                    }

                    0 -> {
                        localDensity = dec.decodeSerializableElement(descriptor, 0, IconDensity.serializer(), localDensity)
                        // Worked case: if only density and url arrive, the mask ends as 0x1 or 0x8
                        // = 0x9.
                        bitMask0 = bitMask0 or 0x1
                    }

                    1 -> {
                        localSize = dec.decodeSerializableElement(descriptor, 1, IconStyle.serializer(), localSize)
                        bitMask0 = bitMask0 or 0x2
                    }

                    2 -> {
                        localBackground = dec.decodeBooleanElement(descriptor, 2)
                        bitMask0 = bitMask0 or 0x4
                    }

                    3 -> {
                        localUrl = dec.decodeStringElement(descriptor, 3)
                        bitMask0 = bitMask0 or 0x8
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure has to come after the last element is read and before the object is built,
        // so the decoder can close the structure.
        dec.endStructure(descriptor)
        // The mask tells the constructor which elements were actually read; in sequential mode it
        // is always 0xF.
        return BrandImageDto(bitMask0, localDensity, localSize, localBackground, localUrl)
    }

    /**
     * All four elements are written every time, in descriptor order, with none skipped.
     */
    override fun serialize(encoder: Encoder, value: BrandImageDto) {
        val enc = encoder.beginStructure(descriptor)
        enc.encodeSerializableElement(descriptor, 0, IconDensity.serializer(), value.density)
        enc.encodeSerializableElement(descriptor, 1, IconStyle.serializer(), value.size)
        enc.encodeBooleanElement(descriptor, 2, value.background)
        enc.encodeStringElement(descriptor, 3, value.url)
        enc.endStructure(descriptor)
    }
}
