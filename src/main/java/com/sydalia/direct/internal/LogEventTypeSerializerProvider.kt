/*
 * Supplies the CallSource2 enum serializer under the serial name LogEventType, whose wire names
 * "error" and "http_call" pair by position with CallSource2.values(); the file suppression allows
 * calling this internal kotlinx.serialization function.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

internal object LogEventTypeSerializerProvider : () -> KSerializer<*> {
    override fun invoke(): KSerializer<*> =
        createAnnotatedEnumSerializer(
            "com.sydalia.direct.internal.analytics.LogEventType",
            CallSource2.values(),
            arrayOf<String?>("error", "http_call"),
            arrayOf<Array<Annotation>?>(
                null,
                null
            ),
            null
        )

}
