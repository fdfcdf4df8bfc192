/*
 * Describes a card brand with its images, number patterns, gap positions, allowed lengths and
 * security code details.
 */
package com.sydalia.direct.api

data class DLCardBrand(
  val identifier: String,
  val niceName: String,
  val images: List<DLBrandImage>,
  val patterns: List<Any>,
  val excludePattern: String?,
  val validation: String?,
  val gaps: List<Int>,
  val lengths: List<Int>,
  val code: DLCardCode
) {
  /**
   * Returns the URL of the first image that matches density, size and background exactly, or null
   * when no image matches all three.
   */
  fun cardImage(density: DLImageDensity, size: DLImageSize, background: Boolean): String? =
    images.firstOrNull { it.background == background && it.size == size && it.density == density }?.url
}
