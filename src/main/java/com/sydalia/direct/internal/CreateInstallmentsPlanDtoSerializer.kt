/*
 * Converts CreateInstallmentsPlanDto to and from any kotlinx.serialization format by hand. It uses
 * five required elements whose indices are shared by the descriptor, childSerializers, deserialize
 * and serialize. Decoding fills locals and a bit mask of which elements arrived, then hands both
 * to the CreateInstallmentsPlanDto constructor. Encoding writes every element unconditionally,
 * since none of them is optional.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
internal object CreateInstallmentsPlanDtoSerializer : kotlinx.serialization.internal.GeneratedSerializer<CreateInstallmentsPlanDto> {


    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor = kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.service.dto.CreateInstallmentsPlanDto", this, 5).apply {
        addElement("apiKey", isOptional = false)
        addElement("amount", isOptional = false)
        addElement("currency", isOptional = false)
        addElement("bin", isOptional = false)
        addElement("country", isOptional = false)


    }

    /**
     * The order must match the descriptor: entry 1 is the Double serializer for amount, and the
     * rest are non-null strings.
     */
    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
        String.serializer(),
        Double.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer()
    )


    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): CreateInstallmentsPlanDto = decoder.decodeStructure(descriptor) {
        // Bit mask of the elements that were read
        var seen = 0
        var local0: String? = null
        // amount is a primitive, so it starts at 0.0 instead of null; only its bit in the mask
        // shows whether it was actually read.
        var local1 = 0.0
        var local2: String? = null
        var local3: String? = null
        var local4: String? = null

        // A sequential decoder supplies all five elements in descriptor order, so every bit is set
        // at once, giving 0b11111, that is 31.
        if (decodeSequentially()) {
            local0 = decodeStringElement(descriptor, 0)
            local1 = decodeDoubleElement(descriptor, 1)
            local2 = decodeStringElement(descriptor, 2)
            local3 = decodeStringElement(descriptor, 3)
            local4 = decodeStringElement(descriptor, 4)
            seen = 0b11111
        } else {
            // Keys may arrive in any order; if amount is absent, the loop ends with the mask at
            // 0b11101, that is 29, and amount still at 0.0.
            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    // DECODE_DONE ends the loop, and any index outside 0 to 4 raises
                    // UnknownFieldException.
                    kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        local0 = decodeStringElement(descriptor, index)
                        seen = seen or 0b1
                    }
                    1 -> {
                        local1 = decodeDoubleElement(descriptor, index)
                        seen = seen or 0b10
                    }
                    2 -> {
                        local2 = decodeStringElement(descriptor, index)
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
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
        }

        CreateInstallmentsPlanDto(seen, local0, local1, local2, local3, local4)
    }

    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: CreateInstallmentsPlanDto) = encoder.encodeStructure(descriptor) {
        encodeStringElement(descriptor, 0, value.apiKey)
        encodeDoubleElement(descriptor, 1, value.amount)
        encodeStringElement(descriptor, 2, value.currency)
        encodeStringElement(descriptor, 3, value.bin)
        encodeStringElement(descriptor, 4, value.country)

    }
}
