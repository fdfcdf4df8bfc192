/*
 * Returns the shared kotlinx KSerializer singleton for TokenizeCardDto from an instance method.
 */
package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

public final class ItemSerializers {
    public final KSerializer<TokenizeCardDto> serializer() {
        return TokenizeCardDtoSerializer.INSTANCE;
    }
}
