package com.sydalia.direct

import com.sydalia.direct.internal.CardManifestLoader
import com.sydalia.direct.internal.Settings2
import com.sydalia.direct.internal.SyncInfo
import com.sydalia.direct.internal.syncCards
import kotlinx.coroutines.launch

class DLCardSync @JvmOverloads constructor(
    apiKey: String,
    countryCode: String,
    testMode: Boolean = false,
) {

    /**
     * Spawn a client for the session asynchronous requests.
     */
    private val client = CardManifestLoader(
        Settings2(
            apiKey,
            countryCode,
            testMode,
        )
    )

    /**
     * Get the date of the last sync.
     */
    fun lastSyncDate(): String {
        return SyncInfo.lastSyncTime
    }

    /**
     * Launches a sync in the client's coroutine scope.
     *
     * An optional callback receives the sync status
     * once the operation finishes.
     */
    fun sync(status: ((String, Boolean) -> Unit)? = null) {
        // Returns at once; the sync runs in the client's scope and the optional status callback is
        // invoked from there.
        this.client.c_3.launch {
            syncCards(
                client,
                status
            )
        }
    }
}
