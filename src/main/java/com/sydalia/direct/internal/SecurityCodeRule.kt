package com.sydalia.direct.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * A brand's security code: its name and the lengths it may have (wire name "size").
 */
@Serializable
internal data class SecurityCodeRule(
    val name: String,
    val size: List<Int>,
) {
    /** Used by [CardCodeDtoSerializer]: bit 0 marks name as read and bit 1 size; both are required. */
    constructor(seen: Int, name: String?, size: List<Int>?) :
        this(requireElements(seen, 3, CardCodeDtoSerializer.descriptor, name)!!, size!!)

    companion object {
        val childSerializers: Array<KSerializer<*>> = arrayOf(String.serializer(), ListSerializer(Int.serializer()))

        fun serializer(): KSerializer<SecurityCodeRule> = SecurityCodeRuleCompanion().serializer()
    }
}
