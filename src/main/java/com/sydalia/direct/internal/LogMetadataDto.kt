/*
 * Holds optional log metadata (error, result, request and response), each defaulting to null; its
 * companion supplies the serializer through StatusSerializer.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class LogMetadataDto(
    val error: ErrorBody? = null,
    val result: String? = null,
    val request: LogRequestDto? = null,
    val response: LogResponseDto? = null
) {
    companion object {
        fun serializer(): KSerializer<LogMetadataDto> = StatusSerializer().serializer()
    }
}
