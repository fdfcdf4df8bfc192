package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class BrandImageDto(
    val density: IconDensity,
    @Required val size: IconStyle = IconStyle.SMALL,
    val background: Boolean,
    val url: String,
) {
    /** The card tables give no size: their icons are the small ones. */
    constructor(density: IconDensity, background: Boolean, url: String) : this(density, IconStyle.SMALL, background, url)

    /** Used by [BrandImageDtoSerializer]: bit i of [seen] is set when element i was read; all four are required. */
    constructor(seen: Int, density: IconDensity?, size: IconStyle?, background: Boolean, url: String?) :
        this(requireElements(seen, 0xF, BrandImageDtoSerializer.descriptor, density)!!, size!!, background, url!!)

    companion object {
        fun serializer(): KSerializer<BrandImageDto> = IconSerializers().serializer()
    }
}
