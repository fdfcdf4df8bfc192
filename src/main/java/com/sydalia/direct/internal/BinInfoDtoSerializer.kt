/*
 * Converts BinInfoDto to and from any kotlinx.serialization format by hand, in the way the
 * serialization plugin would. The descriptor fixes five elements by index, and childSerializers,
 * deserialize and serialize all use those same indices, so the lists must stay in step. Decoding
 * gathers values into locals plus a bit mask of which elements arrived, then passes both to the
 * BinInfoDto constructor. Encoding always writes the three required strings, and writes the two
 * optional ones only when they are set or when the format asks for defaults.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
internal object BinInfoDtoSerializer : kotlinx.serialization.internal.GeneratedSerializer<BinInfoDto> {


    /**
     * Only type and installments are optional, and these are the two elements that serialize may
     * leave out.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor = kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.service.dto.BinInfoDto", this, 5).apply {
        addElement("bin", isOptional = false)
        addElement("brand", isOptional = false)
        addElement("type", isOptional = true)
        addElement("country", isOptional = false)
        addElement("installments", isOptional = true)


    }

    /**
     * Entry i is the serializer for descriptor element i; only type and installments accept null.
     */
    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer().nullable,
        String.serializer(),
        InstallmentsDtoSerializer.nullable
    )


    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): BinInfoDto = decoder.decodeStructure(descriptor) {
        // Bit mask of the elements that were read
        var seen = 0
        var local0: String? = null
        var local1: String? = null
        var local2: String? = null
        var local3: String? = null
        var local4: InstallmentsDto? = null

        // When the decoder reads every element in descriptor order, no indices are requested and
        // all five bits are set at once, giving 0b11111, that is 31.
        if (decodeSequentially()) {
            local0 = decodeStringElement(descriptor, 0)
            local1 = decodeStringElement(descriptor, 1)
            local2 = decodeNullableSerializableElement(descriptor, 2, String.serializer())
            local3 = decodeStringElement(descriptor, 3)
            local4 = decodeNullableSerializableElement(descriptor, 4, InstallmentsDtoSerializer)
            seen = 0b11111
        } else {
            // Otherwise keys may come in any order and some may be missing; for input with only
            // bin, brand and country the mask ends as 0b01011, that is 11, and type and
            // installments stay null.
            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        local0 = decodeStringElement(descriptor, index)
                        seen = seen or 0b1
                    }
                    1 -> {
                        local1 = decodeStringElement(descriptor, index)
                        seen = seen or 0b10
                    }
                    2 -> {
                        // If a key repeats, it is decoded again with the earlier value passed in
                        // as the previous value.
                        local2 = decodeNullableSerializableElement(descriptor, index, String.serializer(), local2)
                        seen = seen or 0b100
                    }
                    3 -> {
                        local3 = decodeStringElement(descriptor, index)
                        seen = seen or 0b1000
                    }
                    4 -> {
                        local4 = decodeNullableSerializableElement(descriptor, index, InstallmentsDtoSerializer, local4)
                        seen = seen or 0b10000
                    }
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
        }

        BinInfoDto(seen, local0, local1, local2, local3, local4)
    }

    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: BinInfoDto) = encoder.encodeStructure(descriptor) {
        encodeStringElement(descriptor, 0, value.bin)
        encodeStringElement(descriptor, 1, value.brand)
        // A null type is left out of the output unless the format is set to encode default values.
        if (shouldEncodeElementDefault(descriptor, 2) || value.type != null) encodeNullableSerializableElement(
            descriptor,
            2,
            String.serializer(),
            value.type
        )
        encodeStringElement(descriptor, 3, value.country)
        if (shouldEncodeElementDefault(descriptor, 4) || value.installments != null) encodeNullableSerializableElement(
            descriptor,
            4,
            InstallmentsDtoSerializer,
            value.installments
        )

    }
}
