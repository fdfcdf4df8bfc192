package com.sydalia.direct.api

/**
 * Size of a brand image.
 */
enum class DLImageSize { SMALL, MEDIUM, LARGE }
