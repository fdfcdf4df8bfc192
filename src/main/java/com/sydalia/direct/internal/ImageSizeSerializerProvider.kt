/*
 * Builds a serializer for the IconStyle enum under a different serial name, using a
 * kotlinx.serialization internal helper that the suppression makes reachable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

internal object ImageSizeSerializerProvider : () -> KSerializer<IconStyle> {
    override fun invoke(): KSerializer<IconStyle> =
        createSimpleEnumSerializer("com.sydalia.direct.internal.service.dto.ImageSizeDto", IconStyle.values())
}
