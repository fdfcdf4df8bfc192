/*
 * Encodes and decodes CardBrandDto by hand as a nine-element structure, using
 * kotlinx.serialization's composite encoder and decoder. The descriptor fixes the element names
 * and their indexes 0 to 8, and deserialize, serialize and childSerializers all rely on that same
 * order. Some element serializers are custom (ListUnwrappingSerializer, SingleOrListSerializer,
 * CardCodeDtoSerializer), while those for patterns and gaps are taken from
 * CardBrandDto.childSerializers at indexes 3 and 6. Decoding reads the elements either in one
 * fixed pass or in a loop keyed by element index, sets one bit per element seen, and checks that
 * all nine bits are set before building the object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.sydalia.direct.internal

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * A serializer for the [CardBrandDto] class.
 */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal object CardBrandDtoSerializer : GeneratedSerializer<CardBrandDto> {

    /**
     * The element count of 9 must equal the number of addElement calls in init, and passing this
     * links the descriptor to this serializer.
     */
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.service.dto.CardBrandDto", this, 9)

    /**
     * The order of these calls assigns the indexes used everywhere else in this object. Passing
     * false marks each element as not optional, so every name must be present in the input, even
     * for nullable values.
     */
    init {
        descriptor.addElement("type", false)
        descriptor.addElement("niceType", false)
        descriptor.addElement("images", false)
        descriptor.addElement("patterns", false)
        descriptor.addElement("excludePattern", false)
        descriptor.addElement("validation", false)
        descriptor.addElement("gaps", false)
        descriptor.addElement("length", false)
        descriptor.addElement("code", false)
    }

    /**
     * The array position of each serializer is its element index, so this list must follow the
     * same order as init.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            String.serializer(),
            String.serializer(),
            ListUnwrappingSerializer,
            CardBrandDto.childSerializers[3],
            String.serializer().nullable,
            String.serializer().nullable,
            CardBrandDto.childSerializers[6],
            SingleOrListSerializer,
            CardCodeDtoSerializer
        )

    override fun deserialize(decoder: Decoder): CardBrandDto {
        val decoderComposite = decoder.beginStructure(descriptor)
        val childSerializers = CardBrandDto.childSerializers
        var type: String? = null
        var niceType: String? = null
        var images: List<BrandImageDto>? = null
        var patterns: List<Any>? = null
        var excludePattern: String? = null
        var validation: String? = null
        var gaps: List<Int>? = null
        var length: List<Int>? = null
        var code: SecurityCodeRule? = null
        // One bit per element that was read
        var seenMask: Int

        // When the decoder reports sequential decoding, all nine elements are read in index order
        // with no presence checks.
        if (decoderComposite.decodeSequentially()) {
            type = decoderComposite.decodeStringElement(descriptor, 0)
            niceType = decoderComposite.decodeStringElement(descriptor, 1)
            images = decoderComposite.decodeSerializableElement(descriptor, 2, ListUnwrappingSerializer, null) as List<BrandImageDto>
            patterns = decoderComposite.decodeSerializableElement(
                descriptor,
                3,
                childSerializers[3] as KSerializer<List<Any>>,
                null
            )
            excludePattern = decoderComposite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), null)
            validation = decoderComposite.decodeNullableSerializableElement(descriptor, 5, String.serializer(), null)
            gaps = decoderComposite.decodeSerializableElement(
                descriptor,
                6,
                childSerializers[6] as KSerializer<List<Int>>,
                null
            )
            length = decoderComposite.decodeSerializableElement(descriptor, 7, SingleOrListSerializer, null) as List<Int>
            code = decoderComposite.decodeSerializableElement(descriptor, 8, CardCodeDtoSerializer, null)
            // 511 is 0x1FF, the nine low bits, which marks every element as read.
            seenMask = 511
        } else {
            seenMask = 0
            var decoding = true
            while (decoding) {
                // Each index sets its own bit. A repeated index overwrites string elements, and
                // for other elements it passes the earlier value to the decoder as the previous
                // value. Any index outside 0 to 8 is rejected with UnknownFieldException.
                when (val index = decoderComposite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> decoding = false
                    0 -> {
                        type = decoderComposite.decodeStringElement(descriptor, 0)
                        seenMask = seenMask or 0x1
                    }
                    1 -> {
                        niceType = decoderComposite.decodeStringElement(descriptor, 1)
                        seenMask = seenMask or 0x2
                    }
                    2 -> {
                        images = decoderComposite.decodeSerializableElement(descriptor, 2, ListUnwrappingSerializer, images) as List<BrandImageDto>
                        seenMask = seenMask or 0x4
                    }
                    3 -> {
                        patterns = decoderComposite.decodeSerializableElement(
                            descriptor,
                            3,
                            childSerializers[3] as KSerializer<List<Any>>,
                            patterns
                        )
                        seenMask = seenMask or 0x8
                    }
                    4 -> {
                        excludePattern = decoderComposite.decodeNullableSerializableElement(
                            descriptor,
                            4,
                            String.serializer(),
                            excludePattern
                        )
                        seenMask = seenMask or 0x10
                    }
                    5 -> {
                        validation = decoderComposite.decodeNullableSerializableElement(
                            descriptor,
                            5,
                            String.serializer(),
                            validation
                        )
                        seenMask = seenMask or 0x20
                    }
                    6 -> {
                        gaps = decoderComposite.decodeSerializableElement(
                            descriptor,
                            6,
                            childSerializers[6] as KSerializer<List<Int>>,
                            gaps
                        )
                        seenMask = seenMask or 0x40
                    }
                    7 -> {
                        length = decoderComposite.decodeSerializableElement(descriptor, 7, SingleOrListSerializer, length) as List<Int>
                        seenMask = seenMask or 0x80
                    }
                    8 -> {
                        code = decoderComposite.decodeSerializableElement(descriptor, 8, CardCodeDtoSerializer, code)
                        seenMask = seenMask or 0x100
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        // The structure is closed before the presence check, so a missing field is reported only
        // after the input object has been consumed.
        decoderComposite.endStructure(descriptor)

        // All nine elements are required
        if (511 != (seenMask and 511)) {
            // Example: if "code" never appears, seenMask is 0xFF (255). 255 and 511 gives 255,
            // which is not 511, so the exception reports the missing bit 0x100.
            throwMissingFieldException(seenMask, 511, descriptor)
        }

        // The non-null assertions hold because the mask check guarantees that each element was
        // decoded. excludePattern and validation are passed through as they are because their
        // elements may decode to null.
        return CardBrandDto(
            type = type!!,
            niceType = niceType!!,
            images = images!!,
            patterns = patterns!!,
            excludePattern = excludePattern,
            validation = validation,
            gaps = gaps!!,
            length = length!!,
            code = code!!
        )
    }

    /**
     * Writes all nine elements in index order with the same serializers used for decoding, so the
     * output can be read back by deserialize. Elements 4 and 5 are written through the nullable
     * path and may carry null.
     */
    override fun serialize(encoder: Encoder, value: CardBrandDto) {
        val encoderComposite = encoder.beginStructure(descriptor)
        val childSerializers = CardBrandDto.childSerializers

        encoderComposite.encodeStringElement(descriptor, 0, value.type)
        encoderComposite.encodeStringElement(descriptor, 1, value.niceType)
        encoderComposite.encodeSerializableElement(descriptor, 2, ListUnwrappingSerializer, value.images)
        encoderComposite.encodeSerializableElement(
            descriptor,
            3,
            childSerializers[3] as KSerializer<List<Any>>,
            value.patterns
        )
        encoderComposite.encodeNullableSerializableElement(descriptor, 4, String.serializer(), value.excludePattern)
        encoderComposite.encodeNullableSerializableElement(descriptor, 5, String.serializer(), value.validation)
        encoderComposite.encodeSerializableElement(
            descriptor,
            6,
            childSerializers[6] as KSerializer<List<Int>>,
            value.gaps
        )
        encoderComposite.encodeSerializableElement(descriptor, 7, SingleOrListSerializer, value.length)
        encoderComposite.encodeSerializableElement(descriptor, 8, CardCodeDtoSerializer, value.code)

        encoderComposite.endStructure(descriptor)
    }

}
