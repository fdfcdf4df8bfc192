package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Holds one accessor that hands out the ManifestDto serializer.
 */
final public class ResponseTypeSerializer {

    public final KSerializer<ManifestDto> serializer() {
        // Returns the same shared INSTANCE object on every call.
        return ManifestDtoSerializer.INSTANCE;
    }
}
