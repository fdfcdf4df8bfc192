package com.sydalia.direct.internal

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class BrandImageDto(
    val density: IconDensity,
    @Required val size: IconStyle = IconStyle.SMALL,
    val background: Boolean,
    val url: String,
)
