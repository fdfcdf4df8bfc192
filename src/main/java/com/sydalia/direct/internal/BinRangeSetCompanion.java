/*
 * Returns the BinRangeSet serializer, taken from BinRangeSet.serializerLazy and created on first
 * use.
 */
package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

public final class BinRangeSetCompanion {
    public final KSerializer<BinRangeSet> serializer() {
        return (KSerializer) BinRangeSet.serializerLazy.getValue();
    }
}
