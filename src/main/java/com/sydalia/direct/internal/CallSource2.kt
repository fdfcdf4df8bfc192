package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer

/**
 * Type of a remote log event; on the wire "error" or "http_call".
 */
internal enum class CallSource2 {
    Error, HttpCall;

    companion object {
        @JvmField
        val `$cachedSerializer$delegate`: Lazy<KSerializer<*>> = lazy(LogEventTypeSerializerProvider)

        fun serializer(): KSerializer<CallSource2> = DataTypeSerializer().serializer()
    }
}
