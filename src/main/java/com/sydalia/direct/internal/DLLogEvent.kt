/*
 * Describes one remote-logging event together with its platform and SDK descriptors, which default
 * to fixed values. The merchant has no default and must always be supplied. The companion obtains
 * the serializer from a DeviceInfo instance.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * A log event for remote logging.
 */
@Serializable
internal data class DLLogEvent @JvmOverloads constructor(
    val event: LogEventDto,
    val interfaceStyle: BinRangeSet? = null,
    val platform: LogPlatformDto = LogPlatformDto(
        name = "android",
        version = platformVersion
    ),
    val sdk: LogPlatformDto = LogPlatformDto(name = "direct", version = "1.1.0"),
    val merchant: LogMerchantDto?
) {
    companion object {
        fun serializer(): KSerializer<DLLogEvent> = DeviceInfo().serializer()
    }
}
