package com.sydalia.direct.internal

import kotlinx.serialization.Serializable

/**
 * Unlike the other DTOs here this class is public; installments may be null.
 */
@Serializable
data class InstallmentsDto(
    val id: String,
    val country: String,
    val amount: Double,
    val currency: String,
    val bin: String,
    val installments: List<InstallmentsPlanDto>?
)
