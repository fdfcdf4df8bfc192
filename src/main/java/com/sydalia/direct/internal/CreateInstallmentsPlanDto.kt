package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so every one must be given.
 */
@Serializable
internal data class CreateInstallmentsPlanDto(
    val apiKey: String,
    val amount: Double,
    val currency: String,
    val bin: String,
    val country: String,
) {
    /** Used by [CreateInstallmentsPlanDtoSerializer]: bit i of [seen] marks element i as read; all five are required. */
    constructor(seen: Int, apiKey: String?, amount: Double, currency: String?, bin: String?, country: String?) :
        this(requireElements(seen, 0b11111, CreateInstallmentsPlanDtoSerializer.descriptor, apiKey)!!, amount, currency!!, bin!!, country!!)

    companion object {
        fun serializer(): KSerializer<CreateInstallmentsPlanDto> = ItemListSerializer().serializer()
    }
}
