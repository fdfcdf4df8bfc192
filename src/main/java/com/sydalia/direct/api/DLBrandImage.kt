/*
 * Holds one brand image URL with the density, size and background flag that identify it.
 */
package com.sydalia.direct.api

data class DLBrandImage(
  val density: DLImageDensity,
  val size: DLImageSize,
  val background: Boolean,
  val url: String
)
