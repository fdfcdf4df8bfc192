package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

/**
 * Holds one accessor that hands out the LogMerchantDto serializer.
 */
final public class CountryCodeSerializer {

    public final KSerializer<LogMerchantDto> serializer() {
        // Returns the same shared INSTANCE object on every call.
        return CountryCodeGeneratedSerializer.INSTANCE;
    }
}
