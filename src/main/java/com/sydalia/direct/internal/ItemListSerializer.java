package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Holds one accessor that hands out the CreateInstallmentsPlanDto serializer.
 */
final public class ItemListSerializer {

    public final KSerializer<CreateInstallmentsPlanDto> serializer() {
        // Returns the same shared INSTANCE object on every call.
        return CreateInstallmentsPlanDtoSerializer.INSTANCE;
    }
}
