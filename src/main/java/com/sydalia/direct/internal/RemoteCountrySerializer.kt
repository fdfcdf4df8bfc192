/*
 * Converts RemoteCountry to and from a structure of three required elements: url, countryCode and
 * version. serialize writes them in index order. deserialize either reads them in one fixed
 * sequence or loops over the indices the decoder reports, setting a bit per element read, and
 * builds the object only once all three bits are set. The suppression gives access to kotlinx
 * internals such as PluginGeneratedSerialDescriptor and throwMissingFieldException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
internal object RemoteCountrySerializer : GeneratedSerializer<RemoteCountry> {
    /**
     * The order of the addElement calls fixes indices 0, 1 and 2, which serialize, deserialize and
     * childSerializers all depend on.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "com.sydalia.direct.internal.data.RemoteCountry",
            this,
            3
        ).apply {
            addElement("url", isOptional = false)
            addElement("countryCode", isOptional = false)
            addElement("version", isOptional = false)
        }

    override fun serialize(encoder: Encoder, value: RemoteCountry) {
        val composite = encoder.beginStructure(descriptor)
        composite.encodeStringElement(descriptor, 0, value.url)
        composite.encodeStringElement(descriptor, 1, value.countryCode)
        composite.encodeIntElement(descriptor, 2, value.version)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): RemoteCountry {
        val composite = decoder.beginStructure(descriptor)
        var url: String? = null
        var countryCode: String? = null
        // version starts at 0 rather than null, so only bit 4 of setMask shows whether it was
        // really read.
        var version = 0
        var setMask = 0

        // Sequential mode delivers every element in order, so all three bits are set at once: 1 or
        // 2 or 4 gives 7.
        if (composite.decodeSequentially()) {
            url = composite.decodeStringElement(descriptor, 0)
            countryCode = composite.decodeStringElement(descriptor, 1)
            version = composite.decodeIntElement(descriptor, 2)
            setMask = 7
        } else {
            var more = true
            while (more) {
                val index = composite.decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> more = false
                    0 -> { url = composite.decodeStringElement(descriptor, 0); setMask = setMask or 1 }
                    1 -> { countryCode = composite.decodeStringElement(descriptor, 1); setMask = setMask or 2 }
                    2 -> { version = composite.decodeIntElement(descriptor, 2); setMask = setMask or 4 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(descriptor)
        // For example, input with only url and version leaves setMask at 5, which is not 7, so an
        // exception reports countryCode as missing. Passing this check guarantees that the !!
        // operators below find values.
        if (setMask != 7) throwMissingFieldException(setMask, 7, descriptor)
        return RemoteCountry(url = url!!, countryCode = countryCode!!, version = version)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        Int.serializer()
    )
}
