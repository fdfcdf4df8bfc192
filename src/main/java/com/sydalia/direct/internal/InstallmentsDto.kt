/*
 * Serializable record of an id, country, amount, currency, bin and an optional list of
 * InstallmentsPlanDto entries. The companion holds the element serializers in constructor order. A
 * secondary constructor takes a read mask and raw values, checks them against the descriptor, and
 * casts the decoded list back to typed plans.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.Serializable

@Serializable
data class InstallmentsDto(
    val id: String,
    val country: String,
    val amount: Double,
    val currency: String,
    val bin: String,
    val installments: List<InstallmentsPlanDto>?
) {
    /** Used by [InstallmentsDtoSerializer]: bit i of [seen] marks element i as read; all six are required. */
    constructor(seen: Int, id: String?, country: String?, amount: Double, currency: String?, bin: String?, installments: List<*>?) :
        this(requireElements(seen, 0b111111, InstallmentsDtoSerializer.descriptor, id)!!, country!!, amount, currency!!, bin!!,
            installments?.map { it as InstallmentsPlanDto })

    companion object {
        // Entries follow constructor order. Index 5 wraps InstallmentsPlanDto's serializer in a
        // list, which matches the List<*> that the secondary constructor casts element by element.
        val serializers: Array<KSerializer<*>> = arrayOf(
            String.serializer(), String.serializer(), Double.serializer(), String.serializer(), String.serializer(),
            ListSerializer(InstallmentsPlanDto.serializer()),
        )

        fun serializer(): KSerializer<InstallmentsDto> = ItemTypeSerializer().serializer()
    }
}
