package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer

/**
 * Screen density of a brand icon in the card tables and the card JSON.
 */
enum class IconDensity {
    LDPI, MDPI, HDPI, XHDPI, XXHDPI, XXXHDPI, SVG;

    companion object {
        @JvmField
        val `$cachedSerializer$delegate`: Lazy<KSerializer<IconDensity>> = lazy(ImageDensitySerializerProvider)

        fun serializer(): KSerializer<IconDensity> = IconDensitySerializer().serializer()
    }
}
