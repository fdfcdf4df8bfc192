/*
 * Card brand record decoded from JSON, whose length field accepts either a single number or an
 * array. The companion keeps a per-index table of element serializers in constructor order so that
 * a hand-written serializer can share it.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

@Serializable
internal data class CardBrandDto(
  val type: String,
  val niceType: String,
  val images: List<BrandImageDto>,
  val patterns: List<Any>,
  val excludePattern: String?,
  val validation: String?,
  val gaps: List<Int>,
  val length: @Serializable(SingleOrListSerializer::class) List<Int>,
  val code: SecurityCodeRule,
) {
  companion object {
    /** Element serializers by index; 3 (patterns) and 6 (gaps) are read by [CardBrandDtoSerializer]. */
    val childSerializers: Array<KSerializer<*>> = arrayOf(
      String.serializer(), String.serializer(), ListUnwrappingSerializer, ListSerializer(PatternsSerializer),
      String.serializer(), String.serializer(), ListSerializer(Int.serializer()), SingleOrListSerializer, CardCodeDtoSerializer,
    )

    /**
     * Returns the serializer built by Payload1Serializers rather than one declared in this class.
     */
    fun serializer(): KSerializer<CardBrandDto> = Payload1Serializers().serializer()
  }
}
