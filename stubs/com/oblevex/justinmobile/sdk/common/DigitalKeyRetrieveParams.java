// Stand-in for the JustIN mobile lock SDK (vendor SDK, not served by any public repository): only the members the
// app calls. What the lock asks for when it wants the phone's key: the lock's identifier.
package com.oblevex.justinmobile.sdk.common;

public final class DigitalKeyRetrieveParams {
    private final String lockId;

    public DigitalKeyRetrieveParams(String lockId) {
        this.lockId = lockId;
    }

    public String getLockId() {
        return lockId;
    }
}
