// Stands in for the JustIN mobile SDK's (Salto locks) HCE API: the app's callback types and the two
// JustinHceBase kinds, which register the app's callbacks; the HCE service itself is abstract here
// (no lock talks NFC to this app).
package com.oblevex.justinmobile.sdk.hce

import android.nfc.cardemulation.HostApduService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult

interface IJustinHceDigitalKeyRetriever {
    fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey?
}

interface IJustinHceResultBaseCallbacks {
    fun onSuccess(justinResult: JustinResult)

    fun onFailure(ex: JustinException)
}

interface IJustinHceResultWithDigitalKeyUpdatedCallbacks : IJustinHceResultBaseCallbacks {
    fun onDigitalKeyUpdated(newDigitalKey: DigitalKey, digitalKeyRetrieveParams: DigitalKeyRetrieveParams)
}

internal class JustinHce(
    keyRetriever: IJustinHceDigitalKeyRetriever,
    callbacks: IJustinHceResultBaseCallbacks,
) : JustinHceBase() {
    init {
        setUserApi(keyRetriever, callbacks)
    }
}

internal class JustinHceAdvanced(
    keyRetriever: IJustinHceDigitalKeyRetriever,
    callbacks: IJustinHceResultWithDigitalKeyUpdatedCallbacks,
) : JustinHceBase() {
    init {
        setUserApi(keyRetriever, callbacks)
    }
}

abstract class JustinHceService : HostApduService()
