/*
 * Returns the shared CardBrandDtoSerializer instance, typed as the serializer for card brand
 * records.
 */
package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

public final class Payload1Serializers {

    public final KSerializer<CardBrandDto> serializer() {
        return CardBrandDtoSerializer.INSTANCE;
    }

}
