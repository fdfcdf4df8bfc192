package com.mellarel.security.mobileaccess;

import java.util.List;

public interface TotpUpdateListener {
    /**
     * @param addedOrUpdatedTotpCodes The current codes of new or changed secrets.
     * @param removedTotpCodeIds      The ids of codes whose secrets were removed.
     */
    void onTotpCodesUpdated(List<TotpCode> addedOrUpdatedTotpCodes, List<String> removedTotpCodeIds);
}
