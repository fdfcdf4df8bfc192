/*
 * Returns the shared kotlinx KSerializer singleton for LogRequestDto from an instance method.
 */
package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

public final class ResponseSerializers {
    public final KSerializer<LogRequestDto> serializer() {
        return LogRequestDtoSerializer.INSTANCE;
    }
}
