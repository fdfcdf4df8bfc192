/*
 * Converts InstallmentsPlanDto to and from four required elements: a string id, an Int installment
 * count and two Double amounts whose wire names are snake_case. decodeElements reads the elements
 * by index, requireElements checks that all four were seen, and encodeElements writes them back in
 * the same order.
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
 * A serializer for the [InstallmentsPlanDto] class.
 */
@OptIn(InternalSerializationApi::class)
internal object InstallmentsPlanDtoSerializer : GeneratedSerializer<InstallmentsPlanDto> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.service.dto.InstallmentsPlanDto", this, 4).apply {
            addElement("id", false)
            addElement("installments", false)
            addElement("installment_amount", false)
            addElement("total_amount", false)
        }

    /**
     * This order must match the descriptor and the casts in deserialize; if the Int and a Double
     * were swapped, a cast would fail at run time.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        Int.serializer(),
        Double.serializer(),
        Double.serializer(),
    )

    override fun deserialize(decoder: Decoder): InstallmentsPlanDto {
        val (seen, v) = decodeElements(decoder)
        // 0b1111 holds one bit for each of the four elements, bits 0 to 3.
        requireElements(seen, 0b1111, descriptor, Unit)
        return InstallmentsPlanDto(v[0] as String, v[1] as Int, v[2] as Double, v[3] as Double)
    }

    override fun serialize(encoder: Encoder, value: InstallmentsPlanDto) =
        encodeElements(encoder, value.id, value.installments, value.installmentAmount, value.totalAmount)
}
