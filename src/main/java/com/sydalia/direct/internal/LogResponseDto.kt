/*
 * Holds the status code, outcome, latency and error of a logged call. Every field defaults to
 * null, so each may be absent.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class LogResponseDto(
    val statusCode: Int? = null,
    val result: CallOutcome? = null,
    val latency: Long? = null,
    val error: ErrorBody? = null
) {
    companion object {
        fun serializer(): KSerializer<LogResponseDto> = Payload2Serializers().serializer()
    }
}
