/*
 * Serializable request data with three required strings, an API key, a BIN and a country, written
 * under a fixed serial name.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.sydalia.direct.internal.service.dto.GetBinInfoDto")
internal data class GetBinInfoDto(
    val apiKey: String,
    val bin: String,
    val country: String
) {
    companion object {
        fun serializer(): KSerializer<GetBinInfoDto> = ValidationRuleCompanion().serializer()
    }
}
