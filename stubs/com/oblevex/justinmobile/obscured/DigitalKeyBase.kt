// Stands in for the JustIN mobile SDK's (Salto locks) digital key base and its helpers. A digital
// key arrives as hex text holding tag records one after the other: tag id (1 byte), flags (1 byte:
// the Tag.TagFlag bits, or 0x80 for a legacy tag without flags), data length (1 byte), data.
package com.oblevex.justinmobile.obscured

data class TagIdentifier(val id: Int) {
    override fun toString(): String = String.format("%02X", id)
}

open class DigitalKeyBase(hexData: String) {
    val keyTags: MutableMap<TagIdentifier, Tag> = LinkedHashMap()

    /** The identifiers of keyTags, live: removing one removes its tag. */
    val tagSet: MutableSet<TagIdentifier> get() = keyTags.keys

    init {
        val bytes = HexUtils.fromHexString(hexData)
        var i = 0
        while (i + 3 <= bytes.size) {
            val identifier = TagIdentifier(bytes[i].toInt() and 0xFF)
            val flagByte = bytes[i + 1].toInt() and 0xFF
            val length = bytes[i + 2].toInt() and 0xFF
            require(i + 3 + length <= bytes.size) { "Digital key tag $identifier is cut short" }
            val legacy = flagByte and LEGACY != 0
            val flags = if (legacy) null else Tag.TagFlag.values().filter { flagByte and it.flagValue.toInt() != 0 }
            keyTags[identifier] = Tag(identifier, bytes.copyOfRange(i + 3, i + 3 + length), flags, legacy)
            i += 3 + length
        }
        require(i == bytes.size) { "Digital key has trailing bytes" }
    }

    fun getKeyTag(identifier: TagIdentifier): Tag? = keyTags[identifier]

    fun containsKeyTag(identifier: TagIdentifier): Boolean = keyTags.containsKey(identifier)

    private companion object {
        const val LEGACY = 0x80
    }
}

object HexUtils {
    @JvmStatic
    fun toHexString(data: ByteArray): String = data.joinToString("") { String.format("%02X", it) }

    @JvmStatic
    fun fromHexString(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}

object ListUtils {
    /** Same elements, as many times each, in any order. */
    @JvmStatic
    fun <T> equalContents(first: List<T>, second: List<T>): Boolean =
        first.groupingBy { it }.eachCount() == second.groupingBy { it }.eachCount()
}
