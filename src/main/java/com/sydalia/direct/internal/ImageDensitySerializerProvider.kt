/*
 * Builds a kotlinx.serialization enum serializer for IconDensity, keyed by constant names under
 * the ImageDensityDto serial name, through the library's internal factory.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

internal object ImageDensitySerializerProvider : () -> KSerializer<IconDensity> {

    override fun invoke(): KSerializer<IconDensity> = createSimpleEnumSerializer(
        serialName = "com.sydalia.direct.internal.service.dto.ImageDensityDto",
        values = IconDensity.values(),
    )
}
