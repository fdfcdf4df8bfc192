/*
 * Encodes and decodes a log event as five indexed elements. Bit i of the seen mask stands for
 * element i, so the masks, child serializers and encode order must follow the descriptor's order.
 * The optional elements fall back to the defaults of DLLogEvent's constructor.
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
 * A serializer for the [DLLogEvent] class.
 * Platform, sdk and interface style are left out when they hold their defaults and the format
 * does not ask for defaults.
 */
@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal object DeviceInfoSerializer : GeneratedSerializer<DLLogEvent> {
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("com.sydalia.direct.internal.analytics.LogEvent", this, 5).apply {
            addElement("event", false)
            addElement("interfaceStyle", true)
            addElement("platform", true)
            addElement("sdk", true)
            addElement("merchant", false)
        }

    /**
     * platform and sdk share one serializer; interfaceStyle and merchant accept null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        LogEventDtoSerializer,
        BinRangeSet.serializer().nullable,
        LogPlatformDtoSerializer,
        LogPlatformDtoSerializer,
        CountryCodeGeneratedSerializer.nullable,
    )

    override fun deserialize(decoder: Decoder): DLLogEvent {
        val (seen, v) = decodeElements(decoder)
        // 0b10001 is bits 0 and 4, the two elements marked non-optional: event and merchant.
        requireElements(seen, 0b10001, descriptor, Unit)
        val event = DLLogEvent(event = v[0] as LogEventDto, merchant = v[4] as LogMerchantDto?)
        // Starting from a constructed event lets the constructor defaults stand for any optional
        // element that was not read. For example, seen = 0b10011 takes interfaceStyle from the
        // input and keeps the default platform and sdk.
        return event.copy(
            interfaceStyle = if (seen and 0b10 != 0) v[1] as BinRangeSet? else event.interfaceStyle,
            platform = if (seen and 0b100 != 0) v[2] as LogPlatformDto else event.platform,
            sdk = if (seen and 0b1000 != 0) v[3] as LogPlatformDto else event.sdk,
        )
    }

    /**
     * A throwaway event built only from event and merchant supplies the defaults of elements 1 to
     * 3. These are handed over as the default map, next to the five values in descriptor order.
     */
    override fun serialize(encoder: Encoder, value: DLLogEvent) = encodeElements(
        encoder, DLLogEvent(value.event, merchant = value.merchant).let { mapOf(1 to it.interfaceStyle, 2 to it.platform, 3 to it.sdk) }, value.event, value.interfaceStyle, value.platform, value.sdk, value.merchant
    )
}
