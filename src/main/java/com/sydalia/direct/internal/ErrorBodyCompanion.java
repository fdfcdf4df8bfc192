/*
 * Returns the shared ErrorBodySerializer instance as the ErrorBody serializer.
 */
package com.sydalia.direct.internal;

import kotlinx.serialization.KSerializer;

public final class ErrorBodyCompanion {
    public final KSerializer<ErrorBody> serializer() {
        return ErrorBodySerializer.INSTANCE;
    }
}
