/*
 * Converts ErrorBody to and from its eight wire elements through the shared helpers
 * decodeElements, requireElements and encodeElements, which match values to elements by index. The
 * element order in the descriptor, the childSerializers array and the v[i] casts in deserialize
 * must stay aligned, because index i in each refers to the same field. Every element is optional
 * and nullable, so any subset of fields, including none, decodes into an ErrorBody with nulls for
 * the rest.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * A serializer for the [ErrorBody] class.
 */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal object ErrorBodySerializer : GeneratedSerializer<ErrorBody> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.analytics.ErrorBody", this, 8).apply {
            addElement("code", true)
            addElement("domain", true)
            addElement("type", true)
            addElement("message", true)
            addElement("reason", true)
            addElement("body", true)
            addElement("stackTrace", true)
            addElement("status", true)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
    )

    override fun deserialize(decoder: Decoder): ErrorBody {
        val (seen, v) = decodeElements(decoder)
        // The required mask is 0, so no element is demanded and this check can never throw.
        requireElements(seen, 0b0, descriptor, Unit)
        return ErrorBody(
            code = v[0] as String?,
            domain = v[1] as String?,
            type = v[2] as String?,
            message = v[3] as String?,
            reason = v[4] as String?,
            body = v[5] as String?,
            stackTrace = v[6] as String?,
            status = v[7] as String?,
        )
    }

    /**
     * Every index has null as its default, so a null field is left out unless the format asks for
     * defaults, while a set field is always written.
     */
    override fun serialize(encoder: Encoder, value: ErrorBody) = encodeElements(
        encoder, mapOf(0 to null, 1 to null, 2 to null, 3 to null, 4 to null, 5 to null, 6 to null, 7 to null), value.code, value.domain, value.type, value.message, value.reason, value.body, value.stackTrace, value.status
    )
}
