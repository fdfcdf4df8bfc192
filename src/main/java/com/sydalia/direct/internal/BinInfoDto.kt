package com.sydalia.direct.internal

import kotlinx.serialization.Serializable

/**
 * Only type and installments may be missing; the other fields have no default.
 */
@Serializable
internal data class BinInfoDto(
    val bin: String,
    val brand: String,
    val type: String? = null,
    val country: String,
    val installments: InstallmentsDto? = null
)
