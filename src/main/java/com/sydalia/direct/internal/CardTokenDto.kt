/*
 * Serializable holder of one token string whose serializer() is obtained from a new
 * SchemeRuleCompanion.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class CardTokenDto(
    val token: String
) {
    companion object {
        fun serializer(): KSerializer<CardTokenDto> = SchemeRuleCompanion().serializer()
    }
}
