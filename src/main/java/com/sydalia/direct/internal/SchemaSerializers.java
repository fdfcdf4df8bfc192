/*
 * Returns the shared kotlinx KSerializer singleton for LogPlatformDto from an instance method.
 */
package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

public final class SchemaSerializers {
    public final KSerializer<LogPlatformDto> serializer() {
        return LogPlatformDtoSerializer.INSTANCE;
    }
}
