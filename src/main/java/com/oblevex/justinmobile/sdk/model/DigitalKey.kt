package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.obscured.DigitalKeyBase
import com.oblevex.justinmobile.obscured.Tag

/**
 *
 * Provides access to key tags.
 *
 */
open class DigitalKey(hexData: String) : DigitalKeyBase(hexData) {
    /**
     * Merges an updated digital key into this digital key. Tags missing from the updated digital key
     * may be removed, present tags may be overwritten depending on their flags, and any additional key tags
     * from the updated digital key are added.
     *
     * @param updatedDigitalKey Updated digital key received while fetching updates.
     * @return This digital key after merging the updated digital key into it.
     */
    @Synchronized
    fun merge(updatedDigitalKey: DigitalKey): DigitalKey {
        // Step 1 drops stored tags that the update lacks. A tag is removed if it is legacy, has no
        // stored object, or has null flags. A non-legacy tag with flags survives unless those
        // flags contain REMOVE_IF_ABSENT.
        tagSet.removeAll {
            var remove = false
            val storedTag = getKeyTag(it)
            val remoteTag: Tag? = updatedDigitalKey.getKeyTag(it)
            // If the tag is not present in the updated digital key, we may remove it
            if (remoteTag == null) {
                remove = true
                // unless the stored tag is not a legacy tag and its flags do not ask for removal
                // when the tag is absent
                val isLegacy = storedTag == null || storedTag.isLegacyTag
                val flags = storedTag?.flags
                if (!isLegacy && flags != null && flags.lastIndexOf(Tag.TagFlag.REMOVE_IF_ABSENT) == -1) {
                    remove = false
                }
            }
            remove
        }

        // Process the tags that need an overwrite
        tagSet.forEach {
            // If the remoteTag is present
            val storedTag: Tag? = getKeyTag(it)
            val remoteTag: Tag = updatedDigitalKey.getKeyTag(it)
                ?: return@forEach
            // Legacy status comes from the stored tag, but the flags checked come from the remote
            // tag.
            val isLegacy = storedTag!!.isLegacyTag
            if (isLegacy) {
                // Overwrite this tag with the updated tag
                keyTags[remoteTag.identifier] = remoteTag
            } else {
                val flags = remoteTag.flags
                if (flags != null && flags.lastIndexOf(Tag.TagFlag.OVERWRITE_IF_PRESENT) != -1) {
                    // Overwrite this tag with the updated tag
                    keyTags[remoteTag.identifier] = remoteTag
                }
            }
        }

        // Add the new tags
        updatedDigitalKey.tagSet.forEach {
            // Example: stored {A legacy, C flagged REMOVE_IF_ABSENT} and update {A', D}. A'
            // replaces A, C is dropped, and D is added here.
            if (!containsKeyTag(it)) {
                val tag = updatedDigitalKey.getKeyTag(it)!!
                keyTags[tag.identifier] = tag
            }
        }
        return this
    }
}
