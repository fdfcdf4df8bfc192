package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Returns the shared GetBinInfoDtoSerializer instance as the serializer for GetBinInfoDto.
 */
public final class ValidationRuleCompanion {
    public final KSerializer<GetBinInfoDto> serializer() {
        return GetBinInfoDtoSerializer.INSTANCE;
    }
}
