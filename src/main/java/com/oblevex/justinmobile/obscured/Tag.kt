/*
 * Value type for a tag read from a device, holding an identifier, raw bytes, optional flags and a
 * legacy marker. Its equality compares the byte array by content rather than by reference.
 */
package com.oblevex.justinmobile.obscured

data class Tag(
    val identifier: TagIdentifier,
    var rawData: ByteArray,
    val flags: List<TagFlag>?,
    val isLegacyTag: Boolean,
) {

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is Tag) {
            return false
        }
        if (identifier != other.identifier) {
            return false
        }
        if (!(rawData contentEquals other.rawData)) {
            return false
        }
        // A null flags list equals only another null list; two non-null lists are compared with
        // ListUtils.equalContents.
        if ((flags == null && other.flags != null) || (flags != null && other.flags == null)) {
            return false
        } else if ((flags != null && other.flags != null) && !ListUtils.equalContents(flags, other.flags)) {
            return false
        }
        return isLegacyTag == other.isLegacyTag
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        // rawData is hashed by content to match equals.
        result = 31 * result + rawData.contentHashCode()
        result = 31 * result + (flags?.hashCode() ?: 0)
        result = 31 * result + isLegacyTag.hashCode()
        return result
    }

    override fun toString(): String {
        // Produces the identifier, a hyphen and the hex form of rawData, followed by each flag
        // name in parentheses; null flags add nothing.
        val builder = StringBuilder("${identifier}-${toHexString()}")
        for (flag in flags.orEmpty()) {
            builder.append(" (${flag.name})")
        }
        return builder.toString()
    }

    fun toHexString(): String = HexUtils.toHexString(rawData)

    /**
     * Each value is a distinct single bit, from 0x01 up to 0x20.
     */
    enum class TagFlag(var flagValue: Byte) {
        WRITE_WITHOUT_SECURITY(0x20.toByte()),
        READ_WITHOUT_SECURITY(0x10.toByte()),
        WRITABLE(0x08.toByte()),
        READABLE(0x04.toByte()),
        REMOVE_IF_ABSENT(0x02.toByte()),
        OVERWRITE_IF_PRESENT(0x01.toByte())
    }
}
