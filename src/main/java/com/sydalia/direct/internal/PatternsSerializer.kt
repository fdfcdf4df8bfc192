/*
 * Decodes a JSON value that is either a single integer or a two-element array into an Int or an
 * IntRange, and returns it as Any. Only JSON input is accepted, and encoding always throws.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlin.ranges.IntRange

internal object PatternsSerializer : KSerializer<Any> {

    /**
     * The descriptor is declared as a primitive INT, although the decoder also accepts arrays.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Patterns", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Any {
        val input = decoder as? JsonDecoder
            ?: error("Can be deserialized only by JSON")
        val element = input.decodeJsonElement()

        // Tries a plain integer first and falls back to an array on any exception. For [2, 5] it
        // returns 2..5. For [2, "x"] the non-integer end becomes 0, giving 2..0, which is an empty
        // range. A wrong-sized array or any other shape ends in the same message, because the
        // inner error is caught and raised again.
        return try {
            element.jsonPrimitive.int
        } catch (e: Exception) {
            try {
                element.jsonArray.let {
                    if (it.size != 2) error("Patterns has to be of type Int or IntRange")
                    IntRange(
                        it[0].jsonPrimitive.intOrNull ?: 0,
                        it[1].jsonPrimitive.intOrNull ?: 0,
                    )
                }
            } catch (e: Exception) {
                error("Patterns has to be of type Int or IntRange")
            }
        }
    }

    /**
     * Always throws, so this serializer is only usable for reading.
     */
    override fun serialize(encoder: Encoder, value: Any) {
        error("Serialization is not supported")
    }
}
