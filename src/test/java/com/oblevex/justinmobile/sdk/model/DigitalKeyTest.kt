package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.obscured.TagIdentifier
import org.junit.Assert.assertEquals
import org.junit.Test

class DigitalKeyTest {
    private fun hexOf(key: DigitalKey) =
        key.tagSet.joinToString(",") { "$it=${key.getKeyTag(it)!!.toHexString()}" }

    @Test
    fun mergeKeepsTheStoredTagsTheirFlagsAskFor() {
        // A legacy, B kept when absent, C removed when absent, E overwritten when present
        val stored = DigitalKey("0A8001AA" + "0B0001BB" + "0C0201CC" + "0E0101EE")
        // A' and E' overwrite, D is new
        val update = DigitalKey("0A8001A1" + "0E0101E1" + "0D0001DD")

        stored.merge(update)

        assertEquals("0A=A1,0B=BB,0E=E1,0D=DD", hexOf(stored))
        assertEquals(null, stored.getKeyTag(TagIdentifier(0x0C)))
    }

    @Test
    fun aLegacyUpdateTagLeavesAStoredFlaggedTag() {
        val stored = DigitalKey("0B0101BB")

        stored.merge(DigitalKey("0B8001B1"))

        assertEquals("0B=BB", hexOf(stored))
    }
}
