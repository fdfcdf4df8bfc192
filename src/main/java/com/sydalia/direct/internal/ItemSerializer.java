package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Holds one accessor that hands out the BinInfoDto serializer.
 */
final public class ItemSerializer {

    public final KSerializer<BinInfoDto> serializer() {
        // Returns the same shared INSTANCE object on every call.
        return BinInfoDtoSerializer.INSTANCE;
    }
}
