/*
 * Returns the InstallmentsResponseDto serializer singleton from each serializer() call.
 */
package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

public final class SchemeSerializerHolder {
    public final KSerializer<InstallmentsResponseDto> serializer() {
        return InstallmentsResponseDtoSerializer.INSTANCE;
    }
}
