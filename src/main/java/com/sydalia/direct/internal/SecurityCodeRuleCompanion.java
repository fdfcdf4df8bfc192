package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Returns the shared CardCodeDtoSerializer instance as the serializer for SecurityCodeRule.
 */
public final class SecurityCodeRuleCompanion {
    public final KSerializer<SecurityCodeRule> serializer() {
        return CardCodeDtoSerializer.INSTANCE;
    }
}
