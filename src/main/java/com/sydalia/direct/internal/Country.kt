package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Contains core information about the country
 *
 * @param code country code
 * @param name human-readable country name
 * @param version version of card configuration to choose the latest one
 * @param cards list of registered cards information in given configuration
 *
 * @property code country code
 * @property name human-readable country name
 * @property cards list of registered cards information in given configuration
 */
@Serializable
internal data class Country(val code: String, val name: String, val version: Int, val cards: List<CardBrandDto>) {
    /**
     * Fixes version at 1, so any remote manifest entry with a higher version replaces this country
     * on sync.
     */
    constructor(code: String, name: String, cards: List<CardBrandDto>) : this(code, name, 1, cards)

    companion object {
        fun serializer(): KSerializer<Country> = CountrySerializer2().serializer()
    }
}
