/*
 * Serializable record of a request's base URL, path, query and method, each nullable.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class LogRequestDto(
    val baseUrl: String?,
    val path: String?,
    val query: String?,
    val method: String?,
) {
    companion object {
        /**
         * Each call builds a new ResponseSerializers instance to obtain the serializer.
         */
        fun serializer(): KSerializer<LogRequestDto> = ResponseSerializers().serializer()
    }
}
