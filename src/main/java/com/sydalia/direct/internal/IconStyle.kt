package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer

/**
 * Size of a brand icon in the card tables and the card JSON.
 */
enum class IconStyle {
    SMALL, MEDIUM, LARGE;

    companion object {
        @JvmField
        val `$cachedSerializer$delegate`: Lazy<KSerializer<IconStyle>> = lazy(ImageSizeSerializerProvider)

        fun serializer(): KSerializer<IconStyle> = IconStyleSerializer().serializer()
    }
}
