package com.sydalia.direct.internal

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer

internal object ListUnwrappingSerializer : JsonTransformingSerializer<List<BrandImageDto>>(ListSerializer(
    BrandImageDto.serializer())
) {

    /**
     * For a JSON object its "android" entry is decoded as the list, e.g. {"android": [..]} yields
     * that array; a plain array is decoded as it is.
     */
    override fun transformDeserialize(element: JsonElement): JsonElement =
        (element as? JsonObject)?.get("android") ?: element
}
