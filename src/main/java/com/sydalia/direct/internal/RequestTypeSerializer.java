package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Holds one accessor that hands out the serializer for CallOutcome.
 */
final public class RequestTypeSerializer {

    public final KSerializer<CallOutcome> serializer() {
        // Reads the serializer through the delegate's getValue(); the raw cast drops generics.
        return (KSerializer) CallOutcome.$cachedSerializer$delegate.getValue();
    }
}
