/*
 * Holds the identifiers of the Aperio keys added or updated and of those removed in one change,
 * built from key objects by fromKeys. Two events are equal when both identifier lists match
 * element by element in the same order, and hashCode hashes those same two lists so it agrees with
 * equals.
 */
package com.mellarel.security.mobileaccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class AperioKeyUpdateEvent {
    List<AperioKeyIdentifier> addedOrUpdatedKeyIdentifiers = new ArrayList<>();
    List<AperioKeyIdentifier> removedKeyIdentifiers = new ArrayList<>();

    /**
     * Copies both lists into the event's own lists, so later changes to the caller's lists do not
     * alter the event; a null argument makes addAll throw.
     */
    AperioKeyUpdateEvent(List<AperioKeyIdentifier> addedOrUpdatedKeyIdentifiers,
                                List<AperioKeyIdentifier> removedKeyIdentifiers)
    {
        this.addedOrUpdatedKeyIdentifiers.addAll(addedOrUpdatedKeyIdentifiers);
        this.removedKeyIdentifiers.addAll(removedKeyIdentifiers);
    }

    /**
     * Maps each key to its identifier and keeps the input order; empty inputs give empty
     * identifier lists.
     */
    static AperioKeyUpdateEvent fromKeys(List<AperioKey> addedOrUpdatedKeys, List<AperioKey> removedKeys)
    {
        final List<AperioKeyIdentifier> addedOrUpdatedKeyIdentifiers = new ArrayList<>();
        final List<AperioKeyIdentifier> removedKeyIdentifiers = new ArrayList<>();
        for (AperioKey key : addedOrUpdatedKeys) {
            addedOrUpdatedKeyIdentifiers.add(key.getKeyIdentifier());
        }

        for (AperioKey key : removedKeys) {
            removedKeyIdentifiers.add(key.getKeyIdentifier());
        }

        return new AperioKeyUpdateEvent(addedOrUpdatedKeyIdentifiers, removedKeyIdentifiers);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        final AperioKeyUpdateEvent aperioEventData = (AperioKeyUpdateEvent) obj;
        // List equality depends on order, so the same identifiers in a different order make the
        // events unequal.
        return this.addedOrUpdatedKeyIdentifiers.equals(aperioEventData.addedOrUpdatedKeyIdentifiers)
            && this.removedKeyIdentifiers.equals(aperioEventData.removedKeyIdentifiers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(addedOrUpdatedKeyIdentifiers, removedKeyIdentifiers);
    }
}
