package com.mellarel.security.mobileaccess;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A DESFire application: its id, files and keys.
 */
class DesfireApplication {
    private final DesfireAppId mAppId;
    private final List<DesfireFile> mFiles;
    private final List<DesfireKey> mKeys;

    DesfireApplication(DesfireAppId appId, List<DesfireFile> files, List<DesfireKey> keys) {
        mAppId = appId;
        mFiles = files;
        mKeys = keys;
    }

    /**
     * The card level (PICC) application 000000: no files; key 0 the card master key and key 1 the
     * default key of new applications, both all zeros as on a fresh card.
     */
    static DesfireApplication createCardLevelApplication() {
        return new DesfireApplication(DesfireAppId.CARD_LEVEL_APP_ID, Collections.emptyList(),
                Arrays.asList(new DesfireKey(0, new byte[16], 0), new DesfireKey(1, new byte[16], 0)));
    }

    DesfireAppId getAppId() {
        return mAppId;
    }

    List<DesfireFile> getFiles() {
        return mFiles;
    }

    List<DesfireKey> getKeys() {
        return mKeys;
    }
}
