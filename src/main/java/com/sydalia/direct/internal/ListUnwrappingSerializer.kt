package com.sydalia.direct.internal

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.jsonObject

internal object ListUnwrappingSerializer : JsonTransformingSerializer<List<BrandImageDto>>(ListSerializer(
    BrandImageDto.serializer())
) {

    /**
     * The input must be a JSON object, or this throws. Its "android" entry is decoded as the list,
     * e.g. {"android": [..]} yields that array.
     */
    override fun transformDeserialize(element: JsonElement): JsonElement =
        element.jsonObject["android"] ?: element
}
