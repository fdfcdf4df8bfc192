@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

/**
 * Interface style of the host app, sent with a log event when known.
 */
internal enum class BinRangeSet {
    LIGHT, DARK;

    companion object {
        @JvmField
        val serializerLazy: Lazy<KSerializer<BinRangeSet>> = lazy {
            createSimpleEnumSerializer("com.sydalia.direct.internal.analytics.InterfaceStyle", values())
        }

        fun serializer(): KSerializer<BinRangeSet> = BinRangeSetCompanion().serializer()
    }
}
