// Stands in for the JustIN mobile SDK's (Salto locks) BLE opening API. A lock is a device: the lock
// in range is a SimulatedSaltoLock set with JustinBle.lockInRange. startUnlocking finds it, asks the
// app's retriever for the digital key and answers with the result the lock computes from that key.
package com.oblevex.justinmobile.sdk.ble

import android.content.Context
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.common.UnlockingParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult

interface IJustinBleDigitalKeyRetriever {
    fun retrieve(params: DigitalKeyRetrieveParams): DigitalKey?
}

interface IJustinBleResultAndDiscoverCallbacks {
    fun onDeviceFound()

    fun onSuccess(result: JustinResult)

    fun onFailure(e: JustinException)
}

/** The GATT link a flow runs over. */
interface JustinBleService {
    fun connect(address: String?): Boolean

    fun disconnect()

    fun close()
}

class JustinBle private constructor() {

    fun startUnlocking(
        retriever: IJustinBleDigitalKeyRetriever,
        callbacks: IJustinBleResultAndDiscoverCallbacks,
        params: UnlockingParams,
    ) {
        val lock = lockInRange
        if (lock == null) {
            callbacks.onFailure(JustinException(NO_LOCK_FOUND))
            return
        }
        callbacks.onDeviceFound()
        val key = retriever.retrieve(DigitalKeyRetrieveParams(lock.lockId))
        if (key == null) {
            callbacks.onFailure(JustinException(NO_KEY))
            return
        }
        callbacks.onSuccess(lock.open(key, params.unlockingMode))
    }

    companion object {
        const val NO_LOCK_FOUND = 404
        const val NO_KEY = 401

        /** The Salto lock the phone's radio reaches, or null. */
        @JvmStatic
        var lockInRange: SimulatedSaltoLock? = null

        private var instance: JustinBle? = null

        @JvmStatic
        @Throws(JustinException::class)
        fun getInstance(context: Context): JustinBle {
            return instance ?: JustinBle().also { instance = it }
        }
    }
}
