// Stand-in for the JustIN mobile lock SDK (vendor SDK, not served by any public repository): only the members the
// app calls.
// The stand-in's key format (hex): a sequence of tags, each [identifier byte][flags byte][length byte][data]. A
// flags byte of 0x80 marks a legacy tag (no flags); otherwise its bits are Tag.TagFlag values.
package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DigitalKeyBase {
    protected final Map<TagIdentifier, Tag> keyTags = new LinkedHashMap<>();

    public DigitalKeyBase(String hexData) {
        byte[] data = HexUtils.fromHexString(hexData == null ? "" : hexData);
        int i = 0;
        while (i + 3 <= data.length) {
            TagIdentifier identifier = new TagIdentifier(data[i] & 0xFF);
            int flagBits = data[i + 1] & 0xFF;
            int length = data[i + 2] & 0xFF;
            if (i + 3 + length > data.length) {
                throw new IllegalArgumentException("Truncated digital key");
            }
            byte[] raw = java.util.Arrays.copyOfRange(data, i + 3, i + 3 + length);
            List<Tag.TagFlag> flags = null;
            if (flagBits != 0x80) {
                flags = new ArrayList<>();
                for (Tag.TagFlag flag : Tag.TagFlag.values()) {
                    if ((flagBits & flag.getFlagValue()) != 0) {
                        flags.add(flag);
                    }
                }
            }
            keyTags.put(identifier, new Tag(identifier, raw, flags, flagBits == 0x80));
            i += 3 + length;
        }
    }

    /** The identifiers of the key's tags; removing one removes its tag. */
    public Set<TagIdentifier> getTagSet() {
        return keyTags.keySet();
    }

    public Tag getKeyTag(TagIdentifier identifier) {
        return keyTags.get(identifier);
    }

    public boolean containsKeyTag(TagIdentifier identifier) {
        return keyTags.containsKey(identifier);
    }
}
