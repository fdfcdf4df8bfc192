/*
 * Reads and writes ManifestDto as a structure with one required but nullable element, manifest,
 * whose element serializer comes from ManifestDto.childSerializers. serialize always writes the
 * field, even when it is null. deserialize handles both sequential decoding and the index-driven
 * loop and records in a bitmask whether the field appeared. It then closes the structure, checks
 * the mask and builds the DTO.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
@Suppress(
    "NAME_SHADOWING", "ACCIDENTAL_OVERLOAD_MAY_ACCIDENTALLY_OVERRIDE_MARKER",
    "RETURN_TYPE_MISMATCH_ON_INHERITANCE", "RETURN_TYPE_MISMATCH_ON_OVERRIDE"
)
internal object ManifestDtoSerializer : GeneratedSerializer<ManifestDto> {
    /**
     * The element count of 1 must match the single addElement call.
     */
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.data.ManifestDto",
            ManifestDtoSerializer, 1).apply {
            addElement("manifest", isOptional = false)
        }

    /**
     * The list serializer is made nullable so that a JSON null is accepted for manifest.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            ManifestDto.childSerializers[0].nullable
        )

    override fun deserialize(decoder: Decoder): ManifestDto {

        val descriptor = descriptor
        var manifest: List<*>? = null
        var bitMask0 = 0
        val input = decoder.beginStructure(descriptor)

        // In sequential mode the decoder yields each element once in order, so no previous value
        // is passed and the bit is set directly.
        if (input.decodeSequentially()) {
            val childSerializers = ManifestDto.childSerializers
            manifest = input.decodeNullableSerializableElement(descriptor, 0, childSerializers[0],
                null) as List<*>?
            bitMask0 = 1
        } else {
            var index = 0
            // The loop stops at -1, the decoder's done marker; any other index outside 0 throws
            // UnknownFieldException.
            while (index != -1) {
                index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> {}
                    // The bit is set even when the value read is null, so {"manifest":null} passes
                    // the check while {} does not.
                    0 -> {
                        val childSerializers = ManifestDto.childSerializers
                        manifest = input.decodeNullableSerializableElement(descriptor, 0,
                            childSerializers[0], manifest) as List<*>?
                        bitMask0 = bitMask0 or (1 shl 0)
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        input.endStructure(descriptor)
        // "manifest" is required, so its absence fails the same way as a generated serializer
        if ((bitMask0 and 1) != 1) {
            throwMissingFieldException(bitMask0, 1, descriptor)
        }
        // Each decoded element is cast to RemoteCountry, and a null list stays null.
        return ManifestDto(
            manifest?.map { it as RemoteCountry }
        )
    }

    override fun serialize(encoder: Encoder, value: ManifestDto) {
        val descriptor = descriptor
        val output = encoder.beginStructure(descriptor)
        val childSerializers = ManifestDto.childSerializers
        output.encodeNullableSerializableElement(
            descriptor, 0,
            childSerializers[0], value.manifest
        )
        output.endStructure(descriptor)
    }
}
