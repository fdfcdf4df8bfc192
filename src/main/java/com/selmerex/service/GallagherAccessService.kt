/*
 * Connects a shared mobile access SDK instance to the app's UI and session layers. It registers
 * itself for SDK state, feature, reader, Salto key and automatic-access callbacks, mirrors
 * readers, Salto keys and credentials into local lists, and forwards events to four listener
 * interfaces. Reader callbacks keep `readers` sorted and notify ReaderListener, and key callbacks
 * merge into `saltoKeys`. Credential register and delete calls refresh `credentials` before they
 * notify BadgeListener and SessionListener. Access, action and door requests find a reader by id
 * in `readers`, so they only work for readers already reported through onReaderUpdated. Most
 * outcomes end in `log` and often `toast`, both of which route to MessageListener.
 */
package com.selmerex.service

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.DeleteOption
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileAccessProvider
import com.mellarel.security.mobileaccess.MobileAccessState
import com.mellarel.security.mobileaccess.MobileCredential
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderAction
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderConnectionError
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.ReaderUpdateType
import com.mellarel.security.mobileaccess.RegistrationError
import com.mellarel.security.mobileaccess.RegistrationListener
import com.mellarel.security.mobileaccess.SaltoAccessDecision
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoAccessResult
import com.mellarel.security.mobileaccess.SaltoError
import com.mellarel.security.mobileaccess.SaltoKeyIdentifier
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureState
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkStateListener
import com.mellarel.security.mobileaccess.SecondFactorAuthenticationTypeSelector
import com.selmerex.R
import com.selmerex.enums.MessageType
import com.selmerex.helper.StringHelper
import com.selmerex.model.mobileauth.EmployeeAddMobileBadge
import com.selmerex.model.mobileauth.ReaderWithVisualState
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Implements five SDK listener interfaces and passes itself to the SDK in init, so SDK callbacks
 * arrive on these overrides and are translated into calls on the constructor's listeners.
 */
@Suppress("unused")
class GallagherAccessService(
    var messageListener: MessageListener,
    private val readerListener: ReaderListener,
    private val badgeListener: BadgeListener,
    private val sessionListener: SessionListener,
) : SdkStateListener, SdkFeatureStateListener, SaltoUpdateListener,
    ReaderUpdateListener, AutomaticAccessListener {

    /**
     * Instance obtained from the provider; every register, delete, access, action and sync call
     * goes through it.
     */
    val mobileAccess: MobileAccess = MobileAccessProvider.getInstance()
    /**
     * Stays null until setCredentials first receives a non-null collection. After that the same
     * list is cleared and refilled in place rather than replaced.
     */
    var credentials: ArrayList<MobileCredential>? = null
    /**
     * Holds the last state visited by onStateChanged. Null means no state update has arrived yet,
     * and onStateChanged uses that to suppress toasts on the first update.
     */
    var mobileAccessState: MobileAccessState? = null

    // Salto
    val saltoKeys = CopyOnWriteArrayList<SaltoKeyIdentifier>()

    //GLR
    val readers = CopyOnWriteArrayList<ReaderWithVisualState>()

    /**
     * Credentials are loaded before any listener is registered. Because credentials is still null
     * here, setCredentials treats this as the first load and does not notify the session or badge
     * listeners.
     */
    init {
        setCredentials(mobileAccess.mobileCredentials)
        mobileAccess.addSdkFeatureStateListener(this)
        mobileAccess.addSdkStateListener(this)
        mobileAccess.addSaltoUpdateListener(this)
        mobileAccess.addReaderUpdateListener(this)
        mobileAccess.addAutomaticAccessListener(this)
    }

    ////////////////////////
    /// Automatic Access ///
    ////////////////////////

    override fun onAccessStarted(reader: Reader) {
        // Forwards to the reader listener first, then logs under the key glr_start_scanning, since
        // errorType is null.
        readerListener.onAccessStarted(reader)
        log("glr", "start_scanning", null)
    }

    override fun onAccessCompleted(
        reader: Reader,
        accessResult: AccessResult?,
        error: ReaderConnectionError?
    ) {
        // The listener gets the raw result and error before anything is logged. An error produces
        // the key glr_access_completed_error_<stringValue>, with the localized message as text.
        readerListener.onAccessCompleted(reader, accessResult, error)
        if (error != null) {
            log(
                "glr",
                "access_completed",
                "error_${error.stringValue()}",
                error.localizedMessage
            )
        } else {
            log("glr", "access_completed", "success")
        }
    }


    /////////////////
    /// GLR Stuff ///
    /////////////////

    /**
     * Callback that provides additional detail on the reader and various updates being
     * sent from the reader.
     *
     * @param reader           The reader that received the update
     * @param readerUpdateType The type of update
     */
    override fun onReaderUpdated(
        reader: ReaderAttributes,
        readerUpdateType: ReaderUpdateType
    ) {
        // Only ATTRIBUTES_CHANGED and READER_UNAVAILABLE change the list. The attribute branch
        // returns early through onReaderChanged, and every other path falls through to
        // onReaderUnchanged(null).
        if (readerUpdateType === ReaderUpdateType.ATTRIBUTES_CHANGED) {
            val readerIndex = findReaderIndex(reader)
            val readerWithVisualState: ReaderWithVisualState
            // A reader not seen before is wrapped with a null visual state and inserted at the
            // front. The sort below then moves it to its ordered place, and the local reference
            // still points at the same wrapper.
            if (readerIndex == -1) {
                readerWithVisualState = ReaderWithVisualState(reader, null)
                readers.add(0, readerWithVisualState)
            } else {
                // A known reader keeps its wrapper, and with it any visual state; only the
                // attributes object is swapped.
                readers[readerIndex].reader = reader
                readerWithVisualState = readers[readerIndex]
            }
            // Sorting runs after every attribute change, so the order stays correct even when only
            // the distance of an existing reader changed.
            sortReaders()
            return readerListener.onReaderChanged(reader, readerWithVisualState)
        } else if (readerUpdateType === ReaderUpdateType.READER_UNAVAILABLE) {
            val readerIndex = findReaderIndex(reader)
            // An unknown reader is ignored here. In both cases execution continues to the
            // onReaderUnchanged(null) call below.
            if (readerIndex >= 0) {
                readers.removeAt(readerIndex)
                readerListener.onReaderUnavailable()
            }
        }
        // Reached for READER_UNAVAILABLE and for every update type other than ATTRIBUTES_CHANGED.
        return readerListener.onReaderUnchanged(null)
    }

    /**
     * Sort readers by distance, then by name, then by id.
     */
    private fun sortReaders() {
        // Example: readers at distances 2, 1 and 1 named "B", "C" and "A" end up as A(1), C(1),
        // B(2). The id only breaks ties where both distance and name are equal.
        readers.sortWith(
            compareBy<ReaderWithVisualState> { it.distance }
                .thenBy { it.reader.name }
                .thenBy { it.reader.id }
        )
    }

    /**
     * Returns the index of the first entry whose reader id equals the given reader's id, or -1 if
     * there is none. onReaderUpdated relies on -1 to choose between insert and update.
     */
    private fun findReaderIndex(reader: Reader): Int {
        // This performs a linear search for the reader using its id field.
        for (i in readers.indices) {
            if (readers[i].reader.id == reader.id) {
                return i
            }
        }
        return -1
    }

    ////////////
    /// Salto //
    ////////////

    override fun onSaltoKeysUpdated(
        addedOrUpdatedSaltoKeyIdentifiers: MutableList<out SaltoKeyIdentifier>,
        removedSaltoKeyIdentifiers: MutableList<out SaltoKeyIdentifier>
    ) {
        // Compare update keys and add if not already present, otherwise replace.
        for (keyToUpdate in addedOrUpdatedSaltoKeyIdentifiers) {
            // Keys are matched on both credentialId and saltoServerId. A matching key is replaced
            // in place, so list order is kept, and a new key is appended. Example: [A(c1,s1)]
            // updated with [A'(c1,s1), B(c2,s1)] becomes [A', B].
            var foundIndex = -1
            for ((i, item) in saltoKeys.withIndex()) {
                if (item.credentialId == keyToUpdate.credentialId
                    && item.saltoServerId == keyToUpdate.saltoServerId
                ) {
                    // We have found a matched key.
                    foundIndex = i
                    break
                }
            }
            if (foundIndex == -1) {
                saltoKeys.add(keyToUpdate)
            } else {
                saltoKeys[foundIndex] = keyToUpdate
            }
        }

        // Compare update keys to be removed and, if present, remove.
        for (keyToRemove in removedSaltoKeyIdentifiers) {
            // Removals use the same two-field match, and a removed key that is not present is
            // ignored.
            var foundIndex = -1
            for ((i, item) in saltoKeys.withIndex()) {
                if (item.credentialId == keyToRemove.credentialId
                    && item.saltoServerId == keyToRemove.saltoServerId
                ) {
                    // We have found a matched key.
                    foundIndex = i
                    break
                }
            }
            if (foundIndex != -1) {
                saltoKeys.removeAt(foundIndex)
            }
        }
        // Called once per callback after all adds and removals, even when both lists were empty.
        readerListener.onSaltoKeysUpdated()
    }


    ///////////////////////////////////////
    /// Sequence of events in Listeners ///
    ///////////////////////////////////////

    /**
     * Syncs the credential item updates whenever the SDK feature states change.
     */
    override fun onFeatureStatesChanged(featureStates: Collection<SdkFeatureState?>) {
        // The feature-state collection itself is not inspected; any change triggers a credential
        // item sync.
        mobileAccess.syncCredentialItemUpdates()
    }

    /**
     * Logs a feature error reported by the SDK.
     */
    override fun onFeatureError(error: Error) {
        // A Salto error logs under the salto category, with stringValue as the error type. Any
        // other error logs under glr with its message as the error type and no text. For example,
        // "Bluetooth off" gives the key glr_feature_error_Bluetooth_off.
        if (error is SaltoError) {
            return log(
                "salto",
                "feature_error",
                error.stringValue(),
                error.localizedMessage ?: error.toString()
            )
        }
        return log("glr", "feature_error", error.localizedMessage ?: error.toString())
    }

    /**
     * The following will tell the user when their device isn't setup properly to be able to do access.
     * This is what gives users feedback when setting up their device by displaying the appropriate toast.
     */
    override fun onStateChanged(isScanning: Boolean, mobileAccessStates: Collection<MobileAccessState>) {

        // Only toast the first error state updated
        val isFirstInitialization = mobileAccessState == null

        // The field is overwritten for each state visited. After the loop it holds the first state
        // that hit a break, or the last state when none did. An empty collection leaves it
        // untouched.
        for (state in mobileAccessStates) {
            mobileAccessState = state
            // Both acting branches break out of the loop, so only the first matching state is
            // handled and later states are not examined.
            when (state) {
                // Don't show toast's if users are opening the app
                MobileAccessState.BLE_ERROR_LOCATION_SERVICE_DISABLED,
                MobileAccessState.BLE_ERROR_DISABLED,
                MobileAccessState.BLE_ERROR_UNAUTHORIZED,
                MobileAccessState.ERROR_NO_BLE_FEATURE,
                MobileAccessState.CREDENTIAL_REQUIRES_BIOMETRICS_ENROLMENT,
                MobileAccessState.ERROR_UNSUPPORTED_OS_VERSION,
                MobileAccessState.ERROR_NO_CREDENTIALS,
                MobileAccessState.ERROR_NO_PASSCODE_SET,
                MobileAccessState.ERROR_DEVICE_NOT_SUPPORTED -> {
                    // Suppressed when mobileAccessState was null on entry, so the very first state
                    // update never shows a toast.
                    if (!isFirstInitialization) {
                        toast(getToastMessage(state), 0, MessageType.INFORMATION)
                    }
                    break
                }
                MobileAccessState.BLE_ERROR_NO_LOCATION_PERMISSION -> {
                    // A missing location permission asks the reader listener to check permission
                    // instead of toasting. This happens even on the first update.
                    readerListener.checkPermission()
                    break
                }
                else -> {}
            }
        }
    }

    /**
     * Maps a state to its localized message and logs it; states with no case give an empty string.
     * The log key goes through log's sanitising, so spaces and punctuation in the message become
     * underscores.
     */
    private fun getToastMessage(state: MobileAccessState): String {
        val message = when (state) {
            MobileAccessState.BLE_ERROR_LOCATION_SERVICE_DISABLED ->
                StringHelper.getString(R.string.error_mobile_badge_enable_location)

            MobileAccessState.BLE_ERROR_DISABLED ->
                StringHelper.getString(R.string.error_mobile_badge_enable_bluetooth)

            MobileAccessState.ERROR_NO_BLE_FEATURE ->
                StringHelper.getString(R.string.error_mobile_badge_bluetooth_not_supported)

            MobileAccessState.CREDENTIAL_REQUIRES_BIOMETRICS_ENROLMENT ->
                StringHelper.getString(R.string.error_mobile_badge_biometrics_required)

            MobileAccessState.ERROR_UNSUPPORTED_OS_VERSION ->
                StringHelper.getString(R.string.error_mobile_badge_os_not_supported)

            MobileAccessState.ERROR_NO_CREDENTIALS ->
                StringHelper.getString(R.string.error_mobile_badge_register_by_enabling_access)

            MobileAccessState.ERROR_NO_PASSCODE_SET ->
                StringHelper.getString(R.string.error_mobile_badge_set_passcode)

            MobileAccessState.BLE_ERROR_NO_LOCATION_PERMISSION ->
                StringHelper.getString(R.string.error_mobile_badge_grant_location_permission)

            else -> ""
        }
        log("glr", "mobile_access_state", "state_$message")
        return message
    }

    ////////////////////////////////
    /// Mobile Credential Details //
    ////////////////////////////////

    private fun setCredentials(mobileCredentials: Collection<MobileCredential>?) {
        // Clearing happens before the null check. A null collection therefore empties an existing
        // list but leaves credentials non-null.
        credentials?.clear()
        if (mobileCredentials !== null) {
            // True only while the list has never been created, which is the load from init. If
            // that first load gets null, the next non-null call is still treated as first and
            // stays silent.
            val isFirstInitialization = credentials === null

            if (credentials == null) {
                credentials = ArrayList()
            }
            credentials?.addAll(mobileCredentials)

            // Later loads first tell the session listener whether any credential exists, then
            // notify the badge listener.
            if (!isFirstInitialization) {
                sessionListener.setBadgeAccess(mobileCredentials.isNotEmpty())
                badgeListener.onCredentialsSet()
            }
        }
    }

    /**
     * Asks the reader listener to check permission, then reloads credentials from the SDK. Once
     * the list exists, both the session and badge listeners are notified.
     */
    fun syncCredentials() {
        readerListener.checkPermission()
        setCredentials(mobileAccess.mobileCredentials)
    }

    /**
     * Each path calls onRequestBadgeError or onRequestBadgeSuccess, then onRequestBadgeComplete,
     * then the callback. Early failures send only success=false, while an SDK completion also
     * carries the badge number and credential type.
     */
    fun registerCredentials(mobileBadge: EmployeeAddMobileBadge?, callback: (map: WritableMap) -> Unit) {

        // A null badge fails before any SDK call, in this order: toast, log, error, complete, then
        // the callback with success false.
        if (mobileBadge === null) {
            val errorMessage = StringHelper.getString(R.string.error_mobile_badge_requesting_access)
            toast(errorMessage, 0, MessageType.ERROR)
            log(
                "glr",
                "request_mobile_badge",
                "error_add_mobile_badge_null_empty",
                StringHelper.getString(R.string.error_mobile_badge_requesting_access)
            )
            badgeListener.onRequestBadgeError(StringHelper.getString(R.string.error_mobile_badge_requesting_access))
            badgeListener.onRequestBadgeComplete()
            callback.invoke(Arguments.createMap().apply {
                putBoolean("success", false)
            })
        } else if (mobileBadge.invitation?.href == null || mobileBadge.invitation!!.href.isNullOrBlank()) {
            val errorMessage = StringHelper.getString(R.string.error_mobile_badge_missing_invitation)
            toast(errorMessage, 0, MessageType.ERROR)
            log(
                "glr",
                "register_credentials",
                "error_missing_invitation",
                StringHelper.getString(R.string.error_mobile_badge_missing_invitation)
            )
            badgeListener.onRequestBadgeError(StringHelper.getString(R.string.error_mobile_badge_missing_invitation))
            badgeListener.onRequestBadgeComplete()
            callback.invoke(Arguments.createMap().apply {
                putBoolean("success", false)
            })
        } else {
            try {
                // URI parsing can throw URISyntaxException. The catch below handles it before any
                // registration starts.
                val invitationUri = URI(mobileBadge.invitation!!.href)

                // Here using `invitationUri` obtained above we perform registration.
                mobileAccess.registerCredential(invitationUri, object : RegistrationListener {
                    override fun onRegistrationCompleted(
                        credential: MobileCredential?,
                        registrationError: RegistrationError?
                    ) {
                        // Credentials are refreshed first on every completion, so the listeners
                        // notified below see the SDK's current credential list.
                        setCredentials(mobileAccess.mobileCredentials)

                        when {
                            // A registration error takes priority even if a credential was also
                            // returned. This branch reports and logs the error but shows no toast.
                            registrationError != null -> {
                                val errorMessage = registrationError.localizedMessage ?: registrationError.toString()
                                badgeListener.onRequestBadgeError(errorMessage)
                                log(
                                    "glr",
                                    "register_credentials",
                                    "error_${registrationError.stringValue()}",
                                    errorMessage
                                )
                            }

                            credential != null -> {
                                // Stores the badge number and type in the session, then syncs item
                                // updates before reporting success.
                                sessionListener.setMobileBadgeCard(mobileBadge.number, mobileBadge.credentialTypeID)
                                mobileAccess.syncCredentialItemUpdates()
                                badgeListener.onRequestBadgeSuccess()
                                log("glr", "register_credentials", "success")
                            }

                            else -> {
                                // When there is neither an error nor a credential, the result is
                                // treated as a failure and shown with a toast.
                                val errorMessage =
                                    StringHelper.getString(R.string.error_mobile_badge_credentials_missing)
                                toast(errorMessage, 0, MessageType.ERROR)
                                badgeListener.onRequestBadgeError(
                                    StringHelper.getString(R.string.error_mobile_badge_credentials_missing)
                                )
                                log(
                                    "glr",
                                    "register_credentials",
                                    "error_credentials_missing",
                                    StringHelper.getString(R.string.error_mobile_badge_credentials_missing)
                                )
                            }
                        }

                        badgeListener.onRequestBadgeComplete()
                        callback.invoke(Arguments.createMap().apply {
                            // success requires no registration error and a returned credential. The badge
                            // number and type are sent on every completion.
                            putBoolean("success", registrationError == null && credential != null)
                            putString("badgeCard", mobileBadge.number)
                            putString("credentialTypeID", mobileBadge.credentialTypeID)
                        })
                    }

                    // Let the user select the second factor authentication type.
                    override fun onAuthenticationTypeSelectionRequested(
                        secondFactorAuthenticationType: SecondFactorAuthenticationTypeSelector
                    ) {
                        // Passes the selector unchanged to the badge listener; nothing else is
                        // reported from here.
                        badgeListener.onAuthTypeRequested(secondFactorAuthenticationType)
                    }
                })
            } catch (e: URISyntaxException) {
                // The access invitation is invalid.
                e.printStackTrace()
                // An invalid URI ends the request with the exception's message. No toast and no
                // log call are made on this path.
                badgeListener.onRequestBadgeError(e.localizedMessage)
                badgeListener.onRequestBadgeComplete()
                callback.invoke(Arguments.createMap().apply {
                    putBoolean("success", false)
                })
            }
        }
    }

    /**
     * Follows the same pattern as registerCredentials: every path ends with onRemoveBadgeComplete
     * and then the callback. The callback gets true only when the SDK reports no error.
     */
    fun deleteCredentials(credential: MobileCredential?, callback: (success: Boolean) -> Unit) {
        // A null credential fails without calling the SDK.
        if (credential === null) {
            val errorMessage = StringHelper.getString(R.string.error_mobile_badge_removing_access)
            toast(errorMessage, 0, MessageType.ERROR)
            log(
                "glr",
                "delete_credentials",
                "error_credential_null",
                StringHelper.getString(R.string.error_mobile_badge_removing_access)
            )
            badgeListener.onRemoveBadgeError(StringHelper.getString(R.string.error_mobile_badge_removing_access))
            badgeListener.onRemoveBadgeComplete()
            callback.invoke(false)
        } else {
            // Uses the DEFAULT delete option. The first callback argument is ignored, and only the
            // error decides the outcome.
            mobileAccess.deleteMobileCredential(
                credential,
                DeleteOption.DEFAULT
            ) { _, error ->
                setCredentials(mobileAccess.mobileCredentials)

                // The error text becomes part of the log key after sanitising. For example, "Not
                // found" gives glr_delete_credentials_error_Not_found, with no errorText.
                if (error != null) {
                    val errorMessage = error.localizedMessage ?: error.toString()
                    badgeListener.onRemoveBadgeError(errorMessage)
                    log("glr", "delete_credentials", "error_$errorMessage")
                } else {
                    // Clear the stored mobile badge card.
                    sessionListener.setMobileBadgeCard("", null)
                    // We need to sync the item updates here, this ensures that any
                    // Credential deletions are processed.
                    mobileAccess.syncCredentialItemUpdates()
                    badgeListener.onRemoveBadgeSuccess()
                    log("glr", "delete_credentials", "success")
                }

                badgeListener.onRemoveBadgeComplete()
                callback.invoke(error == null)
            }
        }
    }


    ////////////////////////
    /// Access Connection //
    ////////////////////////

    /**
     * Request Access (open door)
     *
     * @param readerId The id of the calling Reader
     */
    fun requestAccess(readerId: String?) {
        // Looks the id up among readers reported through onReaderUpdated, so a reader never
        // reported or removed as unavailable is not found. A null readerId matches only a reader
        // whose id is null.
        val readerWithVisualState = readers.firstOrNull { it.reader.id == readerId }
        return if (readerWithVisualState === null) {
            toast("Mobile Badge Reader not found", -1, MessageType.ERROR)
            log("glr", "request_access", "error_reader_null")
        } else {
            // Passes this service as the listener, so progress arrives on its own access callbacks
            // above.
            mobileAccess.requestAccess(readerWithVisualState.reader, this)
            // Logged as soon as the request is handed to the SDK. The access outcome is logged
            // separately by onAccessCompleted.
            log("glr", "request_access", "success")
        }
    }

    /**
     * Enumerate Actions
     *
     * @param readerId The id of the calling Reader
     */
    fun getActionsForReader(readerId: String?, callback: (readerActions: List<ReaderAction>) -> Unit) {
        // Uses the same id lookup as requestAccess. Every path invokes the callback, with an empty
        // list on any failure.
        val readerWithVisualState = readers.firstOrNull { it.reader.id == readerId }
        if (readerWithVisualState === null) {
            toast("Mobile Badge Reader not found", -1, MessageType.ERROR)
            log("glr", "get_actions", "reader_null", "Mobile Badge Reader not found")
            callback.invoke(emptyList())
        } else {
            // The reader argument of the SDK callback is ignored, and an error takes priority over
            // the action list.
            mobileAccess.enumerateReaderActions(readerWithVisualState.reader) { _, readerActions, error ->
                when {
                    error != null -> {
                        toast(
                            StringHelper.getString(R.string.error_mobile_badge_enumerating_actions),
                            -1,
                            MessageType.ERROR
                        )
                        val errorMessage = error.localizedMessage ?: error.toString()
                        log(
                            "glr",
                            "get_actions",
                            "error_${error.stringValue()}",
                            errorMessage
                        )
                        callback.invoke(emptyList())
                    }

                    // A null or empty action list is shown as information rather than an error,
                    // and the callback still gets an empty list.
                    readerActions.isNullOrEmpty() -> {
                        toast(
                            StringHelper.getString(R.string.text_mobile_badge_no_actions_available),
                            -1,
                            MessageType.INFORMATION
                        )
                        log(
                            "glr",
                            "get_actions",
                            "error_actions_empty",
                            StringHelper.getString(R.string.text_mobile_badge_no_actions_available)
                        )
                        callback.invoke(emptyList())
                    }

                    else -> {
                        // Copies the SDK list into a new ArrayList before passing it on.
                        callback.invoke(ArrayList(readerActions))
                    }
                }
            }
        }
    }

    /**
     * Request Action
     *
     * @param readerId The id of the Reader that the [ReaderAction] is requested against.
     * @param readerAction The [ReaderAction] to request.
     */
    fun requestAction(readerId: String?, readerAction: ReaderAction?) {
        val readerWithVisualState = readers.firstOrNull { it.reader.id == readerId }
        // Both the reader and the action must be present; otherwise nothing is sent to the SDK.
        if (readerWithVisualState != null && readerAction != null) {
            mobileAccess.requestReaderAction(
                readerWithVisualState.reader, readerAction
            ) { _, _, error ->
                when {
                    // Any error is reported as action denied. Otherwise the action is reported as
                    // granted, without checking the other callback arguments.
                    error != null -> {
                        toast(
                            StringHelper.getString(R.string.text_mobile_badge_action_denied),
                            -1,
                            MessageType.ERROR
                        )
                        log(
                            "glr",
                            "request_actions",
                            "denied_${error.stringValue()}",
                            error.localizedMessage ?: error.toString()
                        )
                    }

                    else -> {
                        toast(
                            StringHelper.getString(R.string.text_mobile_badge_action_granted),
                            -1,
                            MessageType.SUCCESS
                        )
                        log(
                            "glr",
                            "request_actions",
                            "granted"
                        )
                    }
                }
            }
        } else {
            // One message covers both an unknown reader id and a null action.
            toast("Mobile Badge Reader or Action not found", -1, MessageType.ERROR)
            log(
                "glr",
                "request_action",
                "error_action_null_empty",
                "Mobile Badge Reader or Action not found"
            )
        }
    }

    //////////////////////////////////////
    /// Salto Access (Door Connection) ///
    //////////////////////////////////////
    fun openSaltoDoor(saltoKey: SaltoKeyIdentifier?, timeout: Long) {
        // Shows a loading toast before the scan starts. saltoKey must be non-null, because `!!`
        // throws NullPointerException before the SDK is called.
        toast(
            StringHelper.getString(R.string.text_mobile_badge_attempting_salto_door),
            -1,
            MessageType.LOADING
        )
        mobileAccess.startOpeningSaltoDoor(saltoKey!!, object : SaltoAccessListener {
            /**
             * A Salto Lock has been found.
             */
            override fun onPeripheralFound() {
                // Updates the loading toast when a lock is found and logs the key
                // salto_start_opening.
                toast(
                    StringHelper.getString(R.string.text_mobile_badge_salto_door_found),
                    -1,
                    MessageType.LOADING
                )
                log("salto", "start_opening", null)
            }

            /**
             * Salto access completed.
             *
             * @param saltoAccessResult The [SaltoAccessResult]
             * @param error       The [SaltoError]; or `null` if no error has occurred.
             */
            override fun onSaltoAccessCompleted(
                saltoAccessResult: SaltoAccessResult?,
                error: SaltoError?
            ) {
                // Scheduled on the main looper for every completion, whatever the outcome, so
                // onSaltoTimeout runs `timeout` milliseconds after the result. The toasts below
                // are shown at once.
                Handler(Looper.getMainLooper()).postDelayed(
                    { readerListener.onSaltoTimeout() }, timeout
                )
                when {
                    // The error is checked before the result, so a result delivered together with
                    // an error is ignored.
                    error != null -> {
                        log(
                            "salto",
                            "access_completed",
                            "error_${error.stringValue()}",
                            error.localizedMessage ?: error.toString()
                        )
                        toast(
                            StringHelper.getString(R.string.text_mobile_badge_salto_scan_failed),
                            -1,
                            MessageType.ERROR
                        )
                    }

                    saltoAccessResult == null -> {
                        toast(
                            StringHelper.getString(R.string.error_mobile_badge_salto_door),
                            -1,
                            MessageType.ERROR
                        )
                        log(
                            "salto",
                            "access_completed",
                            "error_missing_result",
                            StringHelper.getString(R.string.error_mobile_badge_salto_door)
                        )
                    }

                    else -> {
                        // Granted maps to success and rejected maps to error. Any other decision,
                        // including null, is shown as information.
                        val toastType = when (saltoAccessResult.saltoAccessDecision) {
                            SaltoAccessDecision.AUTH_SUCCESS_ACCESS_GRANTED -> {
                                MessageType.SUCCESS
                            }

                            SaltoAccessDecision.AUTH_SUCCESS_ACCESS_REJECTED -> {
                                MessageType.ERROR
                            }

                            else -> {
                                MessageType.INFORMATION
                            }
                        }
                        // The toast shows the decision's toString, and falls back to the unlocked
                        // text only when the decision is null.
                        toast(
                            saltoAccessResult.saltoAccessDecision?.toString()
                                ?: StringHelper.getString(R.string.text_mobile_badge_salto_door_unlocked),
                            -1,
                            toastType
                        )

                        // With a null decision both errorType and text are null, so the key is
                        // just salto_access_completed.
                        log(
                            "salto",
                            "access_completed",
                            saltoAccessResult.saltoAccessDecision?.stringValue(),
                            saltoAccessResult.saltoAccessDecision?.toString()
                        )
                    }
                }
            }
        })
    }

    // Extra
    override fun onReturnToReaderRequired(reader: Reader) {}

    /**
     * No-op, like the override above: return-to-reader events are neither forwarded nor logged.
     */
    override fun onReturnedToReader(reader: Reader) {}

    ////////////////
    /// TOAST LOG //
    ////////////////

    /**
     * Handles calling to the listener to log
     */
    fun log(type: String?, action: String?, errorType: String?, errorText: String? = null) {

        // Builds type_action[_errorType], substituting unknown_type and unknown_action for null or
        // blank parts and dropping a null or blank errorType. Example: log(" ", "open", "error x")
        // gives unknown_type_open_error_x after sanitising.
        var key = type?.takeIf { it.isNotBlank() } ?: "unknown_type"
        key += "_${action?.takeIf { it.isNotBlank() } ?: "unknown_action"}"
        errorType?.takeIf { it.isNotBlank() }?.let {
            key += "_$it"
        }
        // Every character other than an ASCII letter, digit or underscore becomes an underscore.
        // The event type is always "click", and localOnly is always false.
        messageListener.log(key.replace(Regex("[^a-zA-Z0-9_]"), "_"), "click", errorText, false)
    }

    /**
     * Handles calling to the listener to toast
     *
     * @param message      The desired text to display in string form
     * @param length       The desired duration of the toast
     * @param type         The desired type of the toast
     */
    fun toast(message: String, length: Int, type: MessageType) {
        // Passes message, length and type unchanged to the message listener.
        messageListener.toast(message, length, type)
    }

    /**
     * Receives reader, access and Salto events. This service calls onReaderUnchanged only with
     * null, and calls checkPermission from syncCredentials and when location permission is
     * missing.
     */
    interface ReaderListener {
        fun onSaltoKeysUpdated()


        fun onAccessStarted(reader: Reader)
        fun onAccessCompleted(
            reader: Reader,
            accessResult: AccessResult?,
            error: ReaderConnectionError?
        )

        fun onReaderChanged(attributes: ReaderAttributes, selectedReader: ReaderWithVisualState)
        fun onReaderUnavailable()
        fun onReaderUnchanged(selectedReader: ReaderWithVisualState?)
        fun onSaltoTimeout()
        fun checkPermission()
    }

    /**
     * Receives badge request and removal outcomes. For each request or removal, the error or
     * success call comes before the matching complete call.
     */
    interface BadgeListener {
        fun onCredentialsSet()

        fun onRequestBadgeError(error: String?)
        fun onRemoveBadgeError(error: String?)

        fun onRemoveBadgeComplete()
        fun onRequestBadgeComplete()

        fun onRequestBadgeSuccess()
        fun onRemoveBadgeSuccess()

        fun onAuthTypeRequested(selector: SecondFactorAuthenticationTypeSelector)
    }

    /**
     * setMobileBadgeCard gets the badge number and type after registration, and "" with null after
     * deletion. setBadgeAccess gets whether any credential exists.
     */
    interface SessionListener {
        fun setMobileBadgeCard(badgeCard: String?, credentialTypeID: String?)
        fun setBadgeAccess(hasAccess: Boolean)
    }

    /**
     * Receives every toast and log from this service; log always gets the sanitised key built by
     * the log method above.
     */
    interface MessageListener {
        fun toast(message: String, length: Int, type: MessageType)
        fun log(event: String, eventType: String, eventText: String?, localOnly: Boolean)
    }
}
