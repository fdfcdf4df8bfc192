// Stands in for the JustIN mobile SDK's (Salto locks) internals used by JustinHceBase: the digital
// key store, feature switches, lifecycle callback registry and internal callback types.
package com.oblevex.justinmobile.obscured

import android.app.Application
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult

/** The last digital key the SDK saved (process memory). */
object DigitalKeyStore {
    var savedKey: DigitalKey? = null
        private set

    fun save(digitalKey: DigitalKey) {
        savedKey = digitalKey
    }
}

enum class Feature { HCE }

object FeatureManager {
    private val enabled = HashSet<Feature>()

    fun setEnabled(feature: Feature, isEnabled: Boolean) {
        if (isEnabled) enabled.add(feature) else enabled.remove(feature)
    }

    fun isEnabled(feature: Feature): Boolean = feature in enabled
}

object ForegroundCallbacks {
    fun register(app: Application, callbacks: Application.ActivityLifecycleCallbacks) {
        app.registerActivityLifecycleCallbacks(callbacks)
    }

    fun unregister(app: Application, callbacks: Application.ActivityLifecycleCallbacks) {
        app.unregisterActivityLifecycleCallbacks(callbacks)
    }
}

interface InternalDigitalKeyRetriever {
    fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey?
}

interface InternalResultCallback {
    fun onSuccess(justinResult: JustinResult)

    fun onFailure(ex: JustinException)
}

interface InternalResultWithDigitalKeyUpdatedCallback : InternalResultCallback {
    fun onDigitalKeyUpdated(newDigitalKey: DigitalKey, digitalKeyRetrieveParams: DigitalKeyRetrieveParams)
}
