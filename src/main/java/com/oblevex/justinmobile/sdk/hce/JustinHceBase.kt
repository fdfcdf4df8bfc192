package com.oblevex.justinmobile.sdk.hce

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Bundle
import com.oblevex.justinmobile.obscured.DigitalKeyStore
import com.oblevex.justinmobile.obscured.Feature
import com.oblevex.justinmobile.obscured.FeatureManager
import com.oblevex.justinmobile.obscured.ForegroundCallbacks
import com.oblevex.justinmobile.obscured.InternalDigitalKeyRetriever
import com.oblevex.justinmobile.obscured.InternalResultCallback
import com.oblevex.justinmobile.obscured.InternalResultWithDigitalKeyUpdatedCallback
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 *
 * Class managing the JustinHCE components
 *
 */
internal abstract class JustinHceBase {

    /**
     * Callback for retrieving a digital key.
     */
    private var mInternalKeyRetriever: InternalDigitalKeyRetriever? = null

    /**
     * Callback for the result of an operation performed with the JustinHCE APIs.
     */
    private var mInternalResultCallback: InternalResultCallback? = null

    /**
     * Callback for retrieving a digital key.
     */
    private var mKeyRetriever: IJustinHceDigitalKeyRetriever? = null

    /**
     * Callback for the result of an operation performed with the JustinHCE APIs.
     */
    private var mResultCallback: IJustinHceResultBaseCallbacks? = null

    /**
     * Register the callbacks that will notify different events to the Key app.
     *
     * @param keyRetriever the implementation of the [IJustinHceDigitalKeyRetriever] interface which retrieves a
     *                     [DigitalKey] instance from its internal storage
     * @param eventManager the implementation of the [IJustinHceResultBaseCallbacks]
     *                     interface which allow the Key app to get notified of different events in the HCE pipeline
     */
    internal fun setUserApi(
        keyRetriever: IJustinHceDigitalKeyRetriever,
        eventManager: IJustinHceResultBaseCallbacks,
    ) {
        // Until this runs on an instance, its internal fields stay null, so getKeyRetriever and
        // getResultCallback return null. The internal adapters read mKeyRetriever and
        // mResultCallback on every call, so calling this again redirects events without replacing
        // the adapter objects already handed out.
        mKeyRetriever = keyRetriever
        mResultCallback = eventManager
        mInternalKeyRetriever = internalDigitalKeyRetriever
        mInternalResultCallback = internalResultWithDigitalKeyUpdatedCallback
    }

    /**
     * Forwards digital key retrieval to the registered [IJustinHceDigitalKeyRetriever].
     */
    private val internalDigitalKeyRetriever = object : InternalDigitalKeyRetriever {
        override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey? {
            // Throws NullPointerException if no retriever has been registered. A null return from
            // the app's retriever is passed through unchanged.
            return mKeyRetriever!!.retrieve(digitalKeyRetrieveParams)
        }
    }

    private val internalResultWithDigitalKeyUpdatedCallback = object : InternalResultWithDigitalKeyUpdatedCallback {
        override fun onSuccess(justinResult: JustinResult) {
            // With no registered callback the result is silently dropped.
            if (mResultCallback != null) {
                mResultCallback!!.onSuccess(justinResult)
            }
        }

        /**
         * This callback is triggered when the SDK notifies that the a Digital Key has been updated.
         * It passes the updated Digital Key object back to the application.
         *
         * @param newDigitalKey            updated DigitalKey object to be saved.
         */
        override fun onDigitalKeyUpdated(newDigitalKey: DigitalKey, digitalKeyRetrieveParams: DigitalKeyRetrieveParams) {
            // Only callbacks of the richer type get updates. For any other callback type the new
            // key is neither saved nor reported. The key is saved to DigitalKeyStore before the
            // app is notified, so it is already stored when the app's handler runs.
            if (mResultCallback is IJustinHceResultWithDigitalKeyUpdatedCallbacks) {
                DigitalKeyStore.save(newDigitalKey)
                val resultWDKUCallback = (mResultCallback as IJustinHceResultWithDigitalKeyUpdatedCallbacks)
                resultWDKUCallback.onDigitalKeyUpdated(newDigitalKey, digitalKeyRetrieveParams)
            }
        }

        override fun onFailure(ex: JustinException) {
            if (mResultCallback != null) {
                mResultCallback!!.onFailure(ex)
            }
        }
    }

    /**
     * These flags are process-wide and kept in the companion, so they keep their values when the
     * instance is replaced.
     */
    companion object {
        /**
         * The single JustinHCE instance.
         */
        @Volatile
        private var instance: JustinHceBase? = null

        /**
         * Whether an unlock of the device is required.
         */
        private var isUnlockRequired = true

        /**
         * Whether the digital key is in RW mode.
         */
        private var isDigitalKeyInRWMode = false
        private val logger: ILogger = LoggerFactory.getLogger(
            JustinHceBase::class.java
        )

        /**
         * Returns an instance of the [JustinHceBase].
         * @return the instance of the JustinHce
         */
        protected fun getInstance(): JustinHceBase? {
            return instance
        }

        /**
         * Sets the instance of the [JustinHceBase].
         */
        protected fun setInstance(instance: JustinHceBase?) {
            Companion.instance = instance
        }

        /**
         * Throws a [JustinException] if the device does not support host card emulation.
         */
        @Throws(JustinException::class)
        internal fun checkHCEPermissions(context: Context) {
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                throw JustinException(503)
            }
        }

        /**
         * Creates the single instance or registers the given callbacks on the existing one.
         */
        internal fun createOrUpdateInstance(
            keyRetriever: IJustinHceDigitalKeyRetriever,
            resultWithDigitalKeyUpdatedCallback: IJustinHceResultBaseCallbacks,
            isUnlockRequired: Boolean
        ) {
            // Double-checked locking. The volatile instance is read without the lock, then read
            // again inside it, so two racing callers cannot both create an instance.
            if (getInstance() == null) {
                synchronized(JustinHceBase::class.java) {
                    if (getInstance() == null) {
                        setInstance(
                            if (resultWithDigitalKeyUpdatedCallback is IJustinHceResultWithDigitalKeyUpdatedCallbacks) {
                                // The subclass is chosen from the callback type only here, on
                                // first creation.
                                JustinHceAdvanced(
                                    keyRetriever,
                                    resultWithDigitalKeyUpdatedCallback
                                )
                            } else {
                                JustinHce(
                                    keyRetriever,
                                    resultWithDigitalKeyUpdatedCallback
                                )
                            }
                        )
                    }
                }
            } else {
                // An existing instance keeps its subclass and only swaps callbacks, even when the
                // new callback's type would have selected the other subclass.
                getInstance()!!
                    .setUserApi(keyRetriever, resultWithDigitalKeyUpdatedCallback)
            }
            // This runs on every path, so the most recent caller's unlock flag wins.
            setUnlockRequired(isUnlockRequired)
        }

        /**
         * Method which is un to disable Justin HCE.
         */
        internal fun disable() {
            FeatureManager.setEnabled(Feature.HCE, false)
        }

        /**
         * Method which is run to enable Justin HCE.
         */
        internal fun enable() {
            FeatureManager.setEnabled(Feature.HCE, true)
        }

        /**
         * Sets a preferred default HCE service.
         */
        internal fun setPreferredService(
            activity: Activity,
            cls: Class<out JustinHceService>
        ) {
            // Returns silently, with no exception, when the device has no NFC adapter or lacks
            // host card emulation.
            val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                return
            }
            val cardEmulation = CardEmulation.getInstance(adapter)
            // A foreground preference is only possible for CATEGORY_OTHER when the platform allows
            // it. Otherwise no callback is set up.
            val preferenceAllowed = cardEmulation.categoryAllowsForegroundPreference(CardEmulation.CATEGORY_OTHER)
            val app = activity.application
            if (app != null && preferenceAllowed) {
                // Prefers the service while an activity is in the foreground
                val hostActivity = activity
                val preferredServiceCallback = object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

                    override fun onActivityStarted(activity: Activity) {}

                    // This uses the activity passed by the lifecycle event rather than the outer
                    // one, so the preference follows whichever activity of the app is resumed. The
                    // Android API expects it to be set while in the foreground and unset on pause.
                    override fun onActivityResumed(activity: Activity) {
                        cardEmulation.setPreferredService(activity, ComponentName(activity, cls))
                    }

                    override fun onActivityPaused(activity: Activity) {
                        cardEmulation.unsetPreferredService(activity)
                    }

                    override fun onActivityStopped(activity: Activity) {}

                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

                    override fun onActivityDestroyed(activity: Activity) {
                        if (activity === hostActivity) {
                            ForegroundCallbacks.unregister(app, this)
                        }
                    }
                }
                ForegroundCallbacks.register(app, preferredServiceCallback)
            }
        }

        /**
         * @return whether an unlock of the device is required
         */
        internal fun isUnlockRequired(): Boolean {
            return isUnlockRequired
        }

        /**
         * @param unlockRequired the unlockRequired to set
         */
        internal fun setUnlockRequired(unlockRequired: Boolean) {
            isUnlockRequired = unlockRequired
        }

        /**
         * @return the keyRetriever
         */
        internal fun getKeyRetriever(): InternalDigitalKeyRetriever? {
            // Null when no instance exists or when setUserApi has not run on it.
            return getInstance()?.mInternalKeyRetriever
        }

        /**
         * @return the result callback
         */
        internal fun getResultCallback(): InternalResultCallback? {
            return getInstance()?.mInternalResultCallback
        }

        internal fun isDigitalKeyInRWMode(): Boolean {
            return isDigitalKeyInRWMode
        }

        internal fun setDigitalKeyInRWMode(isKeyInRWMode: Boolean) {
            isDigitalKeyInRWMode = isKeyInRWMode
        }
    }
}
