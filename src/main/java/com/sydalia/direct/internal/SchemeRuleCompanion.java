package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Returns the shared CardTokenDtoSerializer instance as the serializer for CardTokenDto.
 */
public final class SchemeRuleCompanion {
    public final KSerializer<CardTokenDto> serializer() {
        return CardTokenDtoSerializer.INSTANCE;
    }
}
