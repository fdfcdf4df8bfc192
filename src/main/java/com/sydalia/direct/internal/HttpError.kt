/*
 * Holds an HTTP status code and an optional message, as a SerializableBase.
 */
package com.sydalia.direct.internal

internal data class HttpError(
    val code: Int,
    val message: String?
) : SerializableBase()
