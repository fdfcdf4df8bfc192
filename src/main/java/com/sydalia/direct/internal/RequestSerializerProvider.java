/*
 * A SingletonHolder whose constructor passes RemoteLoggerFactory.INSTANCE up to its parent.
 */
package com.sydalia.direct.internal;

public final class RequestSerializerProvider extends SingletonHolder {

    public RequestSerializerProvider() {
        super(RemoteLoggerFactory.INSTANCE);
    }

}
