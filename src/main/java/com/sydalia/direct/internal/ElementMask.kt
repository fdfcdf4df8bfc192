@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * For the DTOs' element-mask constructors: fails with the missing element names unless every
 * [required] bit is set in [seen], else hands [first] back.
 */
@OptIn(InternalSerializationApi::class)
internal fun <T> requireElements(seen: Int, required: Int, descriptor: SerialDescriptor, first: T): T {
    if (seen and required != required) throwMissingFieldException(seen, required, descriptor)
    return first
}

/**
 * Reads the elements of [serializer]'s descriptor with its child serializers; returns the mask of
 * elements read (bit i for element i) and their values.
 */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal fun GeneratedSerializer<*>.decodeElements(decoder: Decoder): Pair<Int, Array<Any?>> {
    val children = childSerializers() as Array<KSerializer<Any?>>
    val values = arrayOfNulls<Any?>(children.size)
    var seen = 0
    val input = decoder.beginStructure(descriptor)
    while (true) {
        val index = input.decodeElementIndex(descriptor)
        if (index == CompositeDecoder.DECODE_DONE) break
        if (index !in children.indices) throw UnknownFieldException(index)
        values[index] = input.decodeSerializableElement(descriptor, index, children[index], values[index])
        seen = seen or (1 shl index)
    }
    input.endStructure(descriptor)
    return seen to values
}

/**
 * Writes [values] as the elements of this serializer's descriptor, in index order.
 */
@OptIn(InternalSerializationApi::class)
internal fun GeneratedSerializer<*>.encodeElements(encoder: Encoder, vararg values: Any?) =
    encodeElements(encoder, emptyMap(), *values)

/**
 * Writes [values] as the elements of this serializer's descriptor, in index order. An element
 * listed in [defaults] is left out when it holds that default and the format does not ask for
 * defaults.
 */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal fun GeneratedSerializer<*>.encodeElements(encoder: Encoder, defaults: Map<Int, Any?>, vararg values: Any?) {
    val children = childSerializers() as Array<KSerializer<Any?>>
    val output = encoder.beginStructure(descriptor)
    values.forEachIndexed { index, value ->
        if (index in defaults && value == defaults[index] && !output.shouldEncodeElementDefault(descriptor, index))
            return@forEachIndexed
        // A null goes through the nullable form, so formats that leave out nulls can skip it.
        if (value == null) output.encodeNullableSerializableElement(descriptor, index, children[index] as KSerializer<Any>, null)
        else output.encodeSerializableElement(descriptor, index, children[index], value)
    }
    output.endStructure(descriptor)
}
