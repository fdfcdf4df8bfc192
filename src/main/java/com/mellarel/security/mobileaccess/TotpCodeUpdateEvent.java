/*
 * Carries one batch of TOTP changes: the codes to add or refresh, and the credential ids whose
 * codes were removed. Equality and hash go by the contents of both lists in order, so separately
 * built batches with equal contents compare equal.
 */
package com.mellarel.security.mobileaccess;

import java.util.List;
import java.util.Objects;

class TotpCodeUpdateEvent {
    List<TotpCode> addedOrUpdatedTotpCodes;
    List<String> removedTotpCodeIds;

    TotpCodeUpdateEvent(List<TotpCode> updated, List<String> removed) {
        addedOrUpdatedTotpCodes = updated;
        removedTotpCodeIds = removed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TotpCodeUpdateEvent e = (TotpCodeUpdateEvent) o;
        return (addedOrUpdatedTotpCodes.equals(e.addedOrUpdatedTotpCodes))
                && (removedTotpCodeIds.equals(e.removedTotpCodeIds));
    }

    @Override
    public int hashCode() {
        return Objects.hash(addedOrUpdatedTotpCodes, removedTotpCodeIds);
    }
}
