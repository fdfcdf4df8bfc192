package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Holds one accessor that hands out the serializer for IconDensity.
 */
final public class IconDensitySerializer {

    public final KSerializer<IconDensity> serializer() {
        // Reads the serializer through the delegate's getValue(); the raw cast drops generics.
        return (KSerializer) IconDensity.$cachedSerializer$delegate.getValue();
    }
}
