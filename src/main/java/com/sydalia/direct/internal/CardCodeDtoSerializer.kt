/*
 * Reads and writes a security-code rule as a two-field structure: name, a string, then size, an
 * integer list decoded with the serializer at index 1 of the rule's shared table. Decoding records
 * which fields were seen in a bitmask and passes it, together with the possibly null values, into
 * the SecurityCodeRule constructor. Encoding writes both fields in index order.
 */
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
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class)
internal object CardCodeDtoSerializer : GeneratedSerializer<SecurityCodeRule> {
  override val descriptor: SerialDescriptor =
    PluginGeneratedSerialDescriptor(
      "com.sydalia.direct.internal.service.dto.CardCodeDto",
      this,
      2
    ).apply {
      addElement("name", false)
      addElement("size", false)
    }

  override fun childSerializers(): Array<KSerializer<*>> =
    arrayOf(
      StringSerializer,
      SecurityCodeRule.childSerializers[1],
    )


  override fun deserialize(decoder: Decoder): SecurityCodeRule {
    val decoder = decoder.beginStructure(descriptor)
    val sparseBits: Int
    val serializers = SecurityCodeRule.childSerializers
    var name: String?
    var size: List<Int>?
    if (decoder.decodeSequentially()) {
      name = decoder.decodeStringElement(descriptor, 0)
      size = decoder.decodeSerializableElement(descriptor, 1, serializers[1], null) as List<Int>?
      sparseBits = 3
    } else {
      var decoding = true
      var i = 0
      name = null
      size = null
      while (decoding) {
        when (val n = decoder.decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> decoding = false
          0 -> {
            name = decoder.decodeStringElement(descriptor, 0)
            // Bit 1 marks name and bit 2 marks size, so a body holding only name ends with mask 1
            // and a null size.
            i = i or 1
          }
          1 -> {
            // The size decoded so far is passed as the previous value, so a repeated key is
            // decoded with the earlier list available.
            size = decoder.decodeSerializableElement(descriptor, 1, serializers[1], size) as List<Int>?
            i = i or 2
          }
          else -> throw UnknownFieldException(n)
        }
      }
      sparseBits = i
    }
    // Any unknown index has already thrown before this point, so the structure is closed only
    // after a complete read.
    decoder.endStructure(descriptor)
    return SecurityCodeRule(sparseBits, name, size)
  }


  override fun serialize(encoder: Encoder, value: SecurityCodeRule) {
    val encoder = encoder.beginStructure(descriptor)
    val serializers = SecurityCodeRule.childSerializers
    encoder.encodeStringElement(descriptor, 0, value.name)
    encoder.encodeSerializableElement(descriptor, 1, serializers[1] as KSerializer<Any?>, value.size)
    encoder.endStructure(descriptor)
  }

}
