package com.sydalia.direct.api

/**
 * Screen density of a brand image.
 */
enum class DLImageDensity { LDPI, MDPI, HDPI, XHDPI, XXHDPI, XXXHDPI, SVG }
