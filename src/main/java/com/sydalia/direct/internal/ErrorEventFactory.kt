package com.sydalia.direct.internal

/**
 * Builds the "error" log event for an exception caught by the SDK.
 */
internal object ErrorEventFactory {
    fun create(exception: Throwable, country: String?): DLLogEvent = DLLogEvent(
        event = LogEventDto(
            type = CallSource2.Error,
            metadata = LogMetadataDto(
                error = ErrorBody(
                    type = exception.javaClass.name,
                    message = exception.message,
                    stackTrace = exception.stackTraceToString(),
                )
            ),
        ),
        merchant = LogMerchantDto(country = country),
    )
}
