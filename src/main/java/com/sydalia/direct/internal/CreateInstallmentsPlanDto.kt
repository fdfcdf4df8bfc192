package com.sydalia.direct.internal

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
)
