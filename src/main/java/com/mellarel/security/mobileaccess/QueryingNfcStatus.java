/*
 * Reports whether the device has an NFC adapter and whether it is switched on, querying the system
 * NFC service on every call rather than caching.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

class QueryingNfcStatus implements NfcStatus {

    private final Context mContext;

    public QueryingNfcStatus(Context context) {
        mContext = context;
    }

    @Override
    public boolean isNfcCapable() {
        final NfcManager nfcManager = (NfcManager)mContext.getSystemService(Context.NFC_SERVICE);

        // A missing NFC service or default adapter counts as not capable; an adapter that is
        // present but switched off still counts as capable here.
        if (nfcManager != null) {
            return nfcManager.getDefaultAdapter() != null;
        }
        return false;
    }

    @Override
    public boolean isNfcCapableAndEnabled() {
        final NfcManager nfcManager = (NfcManager)mContext.getSystemService(Context.NFC_SERVICE);

        if (nfcManager != null) {
            final NfcAdapter adapter = nfcManager.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        }

        return false;
    }
}
