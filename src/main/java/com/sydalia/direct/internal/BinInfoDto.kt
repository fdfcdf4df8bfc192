package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Only type and installments may be missing; the other fields have no default.
 */
@Serializable
internal data class BinInfoDto(
    val bin: String,
    val brand: String,
    val type: String? = null,
    val country: String,
    val installments: InstallmentsDto? = null
) {
    /** Used by [BinInfoDtoSerializer]: bit i of [seen] marks element i as read; type and installments may be absent. */
    constructor(seen: Int, bin: String?, brand: String?, type: String?, country: String?, installments: InstallmentsDto?) :
        this(requireElements(seen, 0b01011, BinInfoDtoSerializer.descriptor, bin)!!, brand!!, type, country!!, installments)

    companion object {
        fun serializer(): KSerializer<BinInfoDto> = ItemSerializer().serializer()
    }
}
