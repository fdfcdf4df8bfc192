/*
 * Converts InstallmentsDto to and from any kotlinx.serialization format by hand, using six
 * elements whose indices are shared by the descriptor, childSerializers, deserialize and
 * serialize. The five scalar elements use the built-in string and double serializers. The sixth,
 * the installments list, uses the serializer stored at index 5 of InstallmentsDto.serializers,
 * cast to Any so that it can be made nullable, and the decoded value is cast back to List<*>.
 * Decoding records which elements arrived in a bit mask, which is passed to the constructor along
 * with the values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * The unchecked warnings come from the casts to KSerializer<Any> and List<*>? below.
 */
@Suppress("UNCHECKED_CAST")
@OptIn(kotlinx.serialization.InternalSerializationApi::class)
internal object InstallmentsDtoSerializer : kotlinx.serialization.internal.GeneratedSerializer<InstallmentsDto> {


    /**
     * Every element is marked required, including installments, which may still hold null.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor = kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.service.dto.InstallmentsDto", this, 6).apply {
        addElement("id", isOptional = false)
        addElement("country", isOptional = false)
        addElement("amount", isOptional = false)
        addElement("currency", isOptional = false)
        addElement("bin", isOptional = false)
        addElement("installments", isOptional = false)


    }

    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        Double.serializer(),
        String.serializer(),
        String.serializer(),
        (InstallmentsDto.serializers[5] as kotlinx.serialization.KSerializer<Any>).nullable
    )


    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): InstallmentsDto = decoder.decodeStructure(descriptor) {
        // Bit mask of the elements that were read
        var seen = 0
        var local0: String? = null
        var local1: String? = null
        // amount starts at 0.0 because it is a primitive; its mask bit 0b100 records whether it
        // was read.
        var local2 = 0.0
        var local3: String? = null
        var local4: String? = null
        var local5: List<*>? = null

        // Sequential decoding reads all six elements in order and sets the mask to 0b111111, that
        // is 63.
        if (decodeSequentially()) {
            local0 = decodeStringElement(descriptor, 0)
            local1 = decodeStringElement(descriptor, 1)
            local2 = decodeDoubleElement(descriptor, 2)
            local3 = decodeStringElement(descriptor, 3)
            local4 = decodeStringElement(descriptor, 4)
            local5 = decodeNullableSerializableElement(descriptor, 5, InstallmentsDto.serializers[5]) as List<*>?
            seen = 0b111111
        } else {
            // Keys may come in any order; input that lacks only installments leaves the mask at
            // 0b011111, that is 31, and the list null.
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
                        local2 = decodeDoubleElement(descriptor, index)
                        seen = seen or 0b100
                    }
                    3 -> {
                        local3 = decodeStringElement(descriptor, index)
                        seen = seen or 0b1000
                    }
                    4 -> {
                        local4 = decodeStringElement(descriptor, index)
                        seen = seen or 0b10000
                    }
                    5 -> {
                        // If the key repeats, the earlier list is passed in as the previous value.
                        local5 = decodeNullableSerializableElement(descriptor, index, InstallmentsDto.serializers[5], local5) as List<*>?
                        seen = seen or 0b100000
                    }
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
        }

        InstallmentsDto(seen, local0, local1, local2, local3, local4, local5)
    }

    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: InstallmentsDto) = encoder.encodeStructure(descriptor) {
        encodeStringElement(descriptor, 0, value.id)
        encodeStringElement(descriptor, 1, value.country)
        encodeDoubleElement(descriptor, 2, value.amount)
        encodeStringElement(descriptor, 3, value.currency)
        encodeStringElement(descriptor, 4, value.bin)
        // Unlike the other elements, installments goes through the nullable path, and it is
        // written even when null because no default check guards it.
        encodeNullableSerializableElement(descriptor, 5, InstallmentsDto.serializers[5] as kotlinx.serialization.KSerializer<Any>, value.installments)

    }
}
