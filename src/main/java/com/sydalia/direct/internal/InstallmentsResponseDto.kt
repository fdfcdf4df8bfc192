/*
 * Wraps installment data under a single installments field, and the companion returns its
 * serializer from a SchemeSerializerHolder.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class InstallmentsResponseDto(val installments: InstallmentsDto) {
    companion object {
        fun serializer(): KSerializer<InstallmentsResponseDto> = SchemeSerializerHolder().serializer()
    }
}
