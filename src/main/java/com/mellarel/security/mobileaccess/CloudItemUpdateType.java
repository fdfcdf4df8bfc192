package com.mellarel.security.mobileaccess;

import java.util.Locale;

/**
 * What a cloud update does with its item.
 */
enum CloudItemUpdateType {
    ADD_OR_UPDATE,
    DELETE;

    /**
     * Reads the update type as the cloud writes it ("addOrUpdate", "delete"); case and
     * underscores are ignored. Null for anything else.
     */
    static CloudItemUpdateType from(String value) {
        if (value == null) {
            return null;
        }
        String key = value.replace("_", "").toLowerCase(Locale.US);
        for (CloudItemUpdateType type : values()) {
            if (type.name().replace("_", "").toLowerCase(Locale.US).equals(key)) {
                return type;
            }
        }
        return null;
    }
}
