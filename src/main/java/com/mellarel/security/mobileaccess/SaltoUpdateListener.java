/*
 * Receives, in one callback, the Salto key identifiers that were added or updated and those that
 * were removed.
 */
package com.mellarel.security.mobileaccess;

import java.util.List;

public interface SaltoUpdateListener {
    void onSaltoKeysUpdated(List<? extends SaltoKeyIdentifier> addedOrUpdatedSaltoKeyIdentifiers,
                            List<? extends SaltoKeyIdentifier> removedSaltoKeyIdentifiers);
}
