package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Holds one accessor that hands out the LogMetadataDto serializer.
 */
final public class StatusSerializer {

    public final KSerializer<LogMetadataDto> serializer() {
        // Returns the same shared INSTANCE object on every call.
        return LogEventMetadataSerializer.INSTANCE;
    }
}
