package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Holds one accessor that hands out the InstallmentsDto serializer.
 */
final public class ItemTypeSerializer {

    public final KSerializer<InstallmentsDto> serializer() {
        // Returns the same shared INSTANCE object on every call.
        return InstallmentsDtoSerializer.INSTANCE;
    }
}
