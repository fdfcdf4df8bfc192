/*
 * Returns the shared kotlinx KSerializer singleton for InstallmentsPlanDto from an instance
 * method.
 */
package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

public final class ConfigSerializers {
    public final KSerializer<InstallmentsPlanDto> serializer() {
        return InstallmentsPlanDtoSerializer.INSTANCE;
    }
}
