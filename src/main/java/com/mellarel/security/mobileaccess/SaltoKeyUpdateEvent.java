/*
 * Records which keys were added or updated and which were removed, keeping only each key's
 * SaltoKeyIdentifier, so the event carries no key values.
 */
package com.mellarel.security.mobileaccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class SaltoKeyUpdateEvent {
    List<SaltoKeyIdentifier> addedOrUpdatedSaltoKeyIdentifiers = new ArrayList<>();
    List<SaltoKeyIdentifier> removedSaltoKeyIdentifiers = new ArrayList<>();

    /**
     * Copies the identifiers in list order; the argument lists themselves are not kept.
     */
    SaltoKeyUpdateEvent(List<SaltoKey> addedOrUpdatedKeys,
                        List<SaltoKey> removedKeys) {
        for (SaltoKey key : addedOrUpdatedKeys) {
            addedOrUpdatedSaltoKeyIdentifiers.add(key.getKeyIdentifier());
        }
        for (SaltoKey key : removedKeys) {
            removedSaltoKeyIdentifiers.add(key.getKeyIdentifier());
        }
    }

    /**
     * Compares both identifier lists element by element and in order. Keys that differ only in
     * value therefore give equal events, while the same keys listed in another order do not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SaltoKeyUpdateEvent that = (SaltoKeyUpdateEvent)o;
        return addedOrUpdatedSaltoKeyIdentifiers.equals(that.addedOrUpdatedSaltoKeyIdentifiers) &&
                removedSaltoKeyIdentifiers.equals(that.removedSaltoKeyIdentifiers);
    }

    @Override
    public int hashCode() {
        return Objects
                .hash(addedOrUpdatedSaltoKeyIdentifiers, removedSaltoKeyIdentifiers);
    }
}
