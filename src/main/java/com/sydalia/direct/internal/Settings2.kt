package com.sydalia.direct.internal

internal data class Settings2(
    val apiKey: String,
    val countryCode: String,
    val testMode: Boolean,
    /** Base URL of the card API (manifest, card files, tokens, BIN info, installments, logs). */
    val baseUrl: String = System.getProperty(BASE_URL_PROPERTY) ?: "https://cards.example",
) {
    companion object {
        /** System property that points the SDK at another card API host, e.g. http://127.0.0.1:8080. */
        const val BASE_URL_PROPERTY = "com.sydalia.direct.baseUrl"
    }
}
