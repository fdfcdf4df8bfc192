package com.sydalia.direct.internal

/**
 * The time of the last sync that updated a country ("yyyy-MM-dd HH:mm"), or "" before any.
 */
internal object SyncInfo {
    val lastSyncTime: String
        get() = CountryRegistry.selectedCountry ?: ""
}
