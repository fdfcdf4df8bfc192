/*
 * Holds one installment option: an id, the number of installments, the amount of each and the
 * total. The two amounts use snake_case keys. The companion returns the serializer that
 * ConfigSerializers produces.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.sydalia.direct.internal.service.dto.InstallmentsPlanDto")
data class InstallmentsPlanDto(
    val id: String,
    val installments: Int,
    @SerialName("installment_amount") val installmentAmount: Double,
    @SerialName("total_amount") val totalAmount: Double,
) {
    companion object {
        fun serializer(): KSerializer<InstallmentsPlanDto> = ConfigSerializers().serializer()
    }
}
