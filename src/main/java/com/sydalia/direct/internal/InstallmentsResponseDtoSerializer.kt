/*
 * Encodes InstallmentsResponseDto as a structure with one required element, installments, whose
 * contents are handled by InstallmentsDtoSerializer. Decoding reads the element either in
 * sequential mode or through an index loop. It records which elements arrived and throws if
 * installments never did. The file-level suppression gives access to kotlinx.serialization
 * internals such as throwMissingFieldException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
internal object InstallmentsResponseDtoSerializer : GeneratedSerializer<InstallmentsResponseDto> {
 /**
  * Element index 0 is installments; serialize and deserialize rely on that same index.
  */
 public override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.sydalia.direct.internal.service.dto.InstallmentsResponseDto") {
  element("installments", InstallmentsDtoSerializer.descriptor)
 }

 public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(InstallmentsDtoSerializer)

 public override fun serialize(encoder: Encoder, value: InstallmentsResponseDto) {
  val output = encoder.beginStructure(descriptor)
  output.encodeSerializableElement(descriptor, 0, InstallmentsDtoSerializer, value.installments)
  output.endStructure(descriptor)
 }

 public override fun deserialize(decoder: Decoder): InstallmentsResponseDto {
  var local_installments: InstallmentsDto? = null
  // bit mask of the elements that were read
  var seen = 0
  val input = decoder.beginStructure(descriptor)
  // Sequential mode means the format supplies elements in descriptor order, so index 0 is read
  // directly with no index lookup.
  if (input.decodeSequentially()) {
   local_installments = input.decodeSerializableElement(descriptor, 0, InstallmentsDtoSerializer, local_installments)
   seen = 1
  } else {
   var done = false
   while (!done) {
    // Any index other than 0 or DECODE_DONE throws UnknownFieldException, so an extra element the
    // decoder reports is rejected, not skipped.
    when(val index = input.decodeElementIndex(descriptor)) {
     CompositeDecoder.DECODE_DONE -> {
      done = true
     }
     0 -> {
      local_installments = input.decodeSerializableElement(descriptor, 0, InstallmentsDtoSerializer, local_installments)
      seen = 1
     }
     else -> {
      throw UnknownFieldException(index)
     }
    }
   }
  }
  input.endStructure(descriptor)
  // Bit 0 marks installments as read; with seen = 0 this throws a missing-field error instead of
  // reaching the non-null assertion below.
  if ((seen and 1) != 1) {
   throwMissingFieldException(seen, 1, descriptor)
  }
  return InstallmentsResponseDto(
   installments = local_installments!!
  )
 }
}
