/*
 * Callback that receives the key identifiers newly added and those updated.
 */
package com.mellarel.security.mobileaccess;

import java.util.List;

public interface AperioUpdateListener {
    void onAperioKeysUpdated(List<AperioKeyIdentifier> added, List<AperioKeyIdentifier> updated);
}
