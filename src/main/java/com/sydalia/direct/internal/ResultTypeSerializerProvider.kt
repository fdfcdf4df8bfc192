@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

internal object ResultTypeSerializerProvider : () -> KSerializer<*> {
    /**
     * The names pair by position with `CallOutcome.values()`, so reordering the constants changes
     * their wire names.
     */
    override fun invoke(): KSerializer<*> =
        createAnnotatedEnumSerializer(
            "com.sydalia.direct.internal.analytics.ResultType",
            CallOutcome.values(),
            arrayOf<String?>("success", "failure"),
            arrayOf<Array<Annotation>?>(
                null,
                null
            ),
            null
        )

}
