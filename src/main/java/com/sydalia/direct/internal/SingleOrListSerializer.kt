/*
 * Lets an integer-list field accept either a JSON array or a lone value. A non-array such as 16 is
 * wrapped into [16] before list decoding, while arrays pass through unchanged.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer

internal object SingleOrListSerializer :
  JsonTransformingSerializer<List<Int>>(ListSerializer(Int.serializer())) {
  override fun transformDeserialize(element: JsonElement): JsonElement =
    when (element) {
      is JsonArray -> element
      else -> JsonArray(listOf(element))
    }
}
