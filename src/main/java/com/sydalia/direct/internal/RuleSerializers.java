/*
 * Returns the shared kotlinx KSerializer singleton for RemoteCountry from an instance method.
 */
package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

public final class RuleSerializers {
    public final KSerializer<RemoteCountry> serializer() {
        return RemoteCountrySerializer.INSTANCE;
    }
}
