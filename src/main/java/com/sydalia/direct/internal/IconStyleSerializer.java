package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Holds one accessor that hands out the serializer for IconStyle.
 */
final public class IconStyleSerializer {

    public final KSerializer<IconStyle> serializer() {
        // Reads the serializer through the delegate's getValue(); the raw cast drops generics.
        return (KSerializer) IconStyle.$cachedSerializer$delegate.getValue();
    }
}
