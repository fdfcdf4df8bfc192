/*
 * Serializable record of a URL, country code and integer version, whose serializer comes from a
 * new RuleSerializers instance.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteCountry(
    val url: String,
    val countryCode: String,
    val version: Int,
) {
    companion object {
        fun serializer(): KSerializer<RemoteCountry> = RuleSerializers().serializer()
    }
}
