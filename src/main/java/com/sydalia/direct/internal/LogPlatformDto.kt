/*
 * Describes a platform by name, version and identifier, all nullable; only identifier has a
 * default, null, when the constructor omits it.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class LogPlatformDto(
    val name: String?,
    val version: String?,
    val identifier: String? = null,
) {
    companion object {
        fun serializer(): KSerializer<LogPlatformDto> = SchemaSerializers().serializer()
    }
}
