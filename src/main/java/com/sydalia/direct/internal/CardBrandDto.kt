package com.sydalia.direct.internal

import kotlinx.serialization.Serializable

/**
 * lengths accepts a bare number or an array, so 16 decodes as [16].
 */
@Serializable
internal data class CardBrandDto(
  val identifier: String,
  val niceName: String,
  val images: List<String>,
  val patterns: List<String>,
  val excludePattern: String?,
  val validation: String?,
  val gaps: List<Int>,
  val lengths: @Serializable(SingleOrListSerializer::class) List<Int>,
  val code: SecurityCodeRule,
)
