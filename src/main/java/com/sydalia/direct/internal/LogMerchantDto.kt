/*
 * Log payload with a nullable country code and optional app data, whose companion supplies a
 * serializer built by CountryCodeSerializer.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class LogMerchantDto(
    val country: String?,
    val app: LogPlatformDto? = null,
) {
    companion object {
        fun serializer(): KSerializer<LogMerchantDto> = CountryCodeSerializer().serializer()
    }
}
