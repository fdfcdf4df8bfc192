package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * The error part of a log event: from an exception (type, message, stack trace) or from an HTTP
 * call (message, body, status).
 */
@Serializable
internal data class ErrorBody(
    val code: String? = null,
    val domain: String? = null,
    val type: String? = null,
    val message: String? = null,
    val reason: String? = null,
    val body: String? = null,
    val stackTrace: String? = null,
    val status: String? = null,
) {
    companion object {
        fun serializer(): KSerializer<ErrorBody> = ErrorBodyCompanion().serializer()
    }
}
