package com.sydalia.direct.internal

internal data class Settings2(
    val apiKey: String,
    val countryCode: String,
    val testMode: Boolean,
)
