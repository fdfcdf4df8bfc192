/*
 * Applies the shared JSON settings: defaults are encoded, null properties are left out, unknown
 * keys are ignored, and enum names match regardless of case.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.json.JsonBuilder

internal class JsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.encodeDefaults = true
        builder.explicitNulls = false
        builder.ignoreUnknownKeys = true
        builder.decodeEnumsCaseInsensitive = true
    }

    companion object {
        val instance = JsonConfig()
    }
}
