package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Holds one accessor that hands out the Country serializer.
 */
final public class CountrySerializer2 {

    public final KSerializer<Country> serializer() {
        // Returns the same shared INSTANCE object on every call.
        return CountrySerializer.INSTANCE;
    }
}
