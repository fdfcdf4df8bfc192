/*
 * Hands out the single shared Payload2Serializer instance, typed as a serializer for log
 * responses.
 */
package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

public final class Payload2Serializers {

    public final KSerializer<LogResponseDto> serializer() {
        return Payload2Serializer.INSTANCE;
    }
}
