package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Holds one accessor that hands out the serializer for CallSource2.
 */
final public class DataTypeSerializer {

    public final KSerializer<CallSource2> serializer() {
        // Reads the serializer through the delegate's getValue(); the raw cast drops generics.
        return (KSerializer) CallSource2.$cachedSerializer$delegate.getValue();
    }
}
