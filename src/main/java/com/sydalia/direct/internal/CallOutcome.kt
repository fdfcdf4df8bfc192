package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer

/**
 * Outcome of a logged HTTP call; on the wire "success" or "failure".
 */
internal enum class CallOutcome {
    Success, Failure;

    companion object {
        @JvmField
        val `$cachedSerializer$delegate`: Lazy<KSerializer<*>> = lazy(ResultTypeSerializerProvider)

        fun serializer(): KSerializer<CallOutcome> = RequestTypeSerializer().serializer()
    }
}
