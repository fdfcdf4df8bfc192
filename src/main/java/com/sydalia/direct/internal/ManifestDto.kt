/*
 * Wraps an optional list of RemoteCountry entries. Its companion exposes a list serializer and
 * replaces the serializer lookup with one produced by ResponseTypeSerializer.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class ManifestDto(val manifest: List<RemoteCountry>?) {
    companion object {
        val childSerializers: Array<KSerializer<List<RemoteCountry>>> = arrayOf(ListSerializer(RemoteCountry.serializer()))

        fun serializer(): KSerializer<ManifestDto> = ResponseTypeSerializer().serializer()
    }
}
