/*
 * Serializable log event pairing a CallSource2 type and LogMetadataDto metadata with an occurrence
 * time that defaults to the moment of construction.
 */
package com.sydalia.direct.internal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable

@Serializable
internal data class LogEventDto @JvmOverloads constructor(
    val occurrenceTime: String = Companion.defaultOccurrenceTime(),
    val type: CallSource2,
    val metadata: LogMetadataDto
) {
    /**
     * The default time is formatted in UTC with milliseconds and a literal Z, using a new
     * SimpleDateFormat per call because that class is not thread-safe.
     */
    private companion object {
        /** Current time as an ISO 8601 UTC timestamp. */
        fun defaultOccurrenceTime(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())
    }
}
