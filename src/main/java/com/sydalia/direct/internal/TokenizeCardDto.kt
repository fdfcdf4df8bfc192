/*
 * Bundles a card's holder name, number, CVV, expiry month and year and country code with an API
 * key into one record; its companion returns the serializer that ItemSerializers builds.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class TokenizeCardDto(
    val holderName: String,
    val cardNumber: String,
    val cvv: String,
    val expirationMonth: Int,
    val expirationYear: Int,
    val countryCode: String,
    val apiKey: String,
) {
    companion object {
        fun serializer(): KSerializer<TokenizeCardDto> = ItemSerializers().serializer()
    }
}
