package com.sydalia.direct.internal

import kotlinx.serialization.Serializable

/**
 * Every field lacks a default, so decoding fails if any key is missing.
 */
@Serializable
internal data class RemoteCountry(
    val url: String,
    val countryCode: String,
    val version: Int,
)
