/*
 * Returns the shared kotlinx KSerializer singleton for BrandImageDto from an instance method.
 */
package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

public final class IconSerializers {
    public final KSerializer<BrandImageDto> serializer() {
        return BrandImageDtoSerializer.INSTANCE;
    }
}
