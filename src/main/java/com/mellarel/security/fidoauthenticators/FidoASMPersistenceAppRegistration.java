/*
 * Holds one app's persisted registration: its appID and the array of key handles stored under it.
 * Request classes read both fields directly, and addKeyHandle replaces the array with a larger
 * copy.
 */
package com.mellarel.security.fidoauthenticators;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class FidoASMPersistenceAppRegistration {

    final String appID;

    public String getAppID() {
        return appID;
    }

    public Collection<FidoASMPersistenceKeyHandle> getKeyHandles() {
        // Returns a read-only view over a clone of the array, so later addKeyHandle calls are not
        // visible through it; the handle objects themselves are shared.
        return Collections.unmodifiableCollection(Arrays.asList(keyHandles.clone()));
    }

    public void addKeyHandle(FidoASMPersistenceKeyHandle newKeyHandle) {
        // Copies into an array one slot longer and appends at the end, so a reader holding the old
        // array keeps seeing the old contents.
        FidoASMPersistenceKeyHandle[] temp = Arrays.copyOf(this.keyHandles, this.keyHandles.length + 1);
        temp[temp.length - 1] = newKeyHandle;
        this.keyHandles = temp;
    }

    /**
     * Package-visible and reassigned by addKeyHandle; request classes index into it directly.
     */
    FidoASMPersistenceKeyHandle[] keyHandles;

    public FidoASMPersistenceAppRegistration(String appID, FidoASMPersistenceKeyHandle[] keyHandles) {
        this.appID = appID;
        this.keyHandles = keyHandles;
    }

}
