package com.sydalia.direct.internal

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any of them may be absent.
 */
@Serializable
data class LogMetadataDto(
    val error: ErrorBody? = null,
    val result: String? = null,
    val request: LogRequestDto? = null,
    val response: LogResponseDto? = null
)
