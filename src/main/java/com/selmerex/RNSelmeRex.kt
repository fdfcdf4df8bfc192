/*
 * Bridges a React Native app to a mobile access SDK and to a Bluetooth LE badge writer. At process
 * start the companion configures the SDK's notification channels, scan mode and automatic access.
 * On each host resume the module makes sure one mobileAccessService exists; its listeners turn SDK
 * callbacks into JavaScript events. React methods pass badge, reader and action requests to that
 * service and answer through promises, often as JSON strings. The BLE path runs
 * scanAccessibleDevices, setupBluetooth, scanBleDevice, scanCallback, connectToDevice and
 * gattCallback in that order, ending in a write of the stored badge number to a reader
 * characteristic. Most React methods dereference mobileAccessService with !!, so they need the
 * first onHostResume to have run.
 */
package com.selmerex

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.BluetoothScanMode
import com.mellarel.security.mobileaccess.CloudTlsValidationMode
import com.mellarel.security.mobileaccess.MobileAccessProvider
import com.mellarel.security.mobileaccess.NotificationsConfiguration
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderAction
import com.mellarel.security.mobileaccess.ReaderAttributes
import com.mellarel.security.mobileaccess.ReaderConnectionError
import com.mellarel.security.mobileaccess.SdkFeature
import com.mellarel.security.mobileaccess.SecondFactorAuthenticationType
import com.mellarel.security.mobileaccess.SecondFactorAuthenticationTypeSelector
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selmerex.enums.MessageType
import com.selmerex.enums.RequestCodeType
import com.selmerex.helper.DeviceHelper
import com.selmerex.model.mobileauth.EmployeeAddMobileBadge
import com.selmerex.model.mobileauth.ReaderActionDto
import com.selmerex.model.mobileauth.ReaderDto
import com.selmerex.model.mobileauth.ReaderWithVisualState
import com.selmerex.service.GallagherAccessService
import com.selmerex.service.GallagherLoggerAppender

import java.util.EnumSet
import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RNSelmeRex(appContext: ReactApplicationContext) : ReactContextBaseJavaModule(appContext) {

    /**
     * Registers this instance with App so listener code can reach it through App.getReactModule().
     * Only onHostResume does work; the guard in initGallagherAccessService means repeated resumes
     * build the service once.
     */
    init {
        App.setReactModule(this)

        appContext.addLifecycleEventListener(object : LifecycleEventListener {
            override fun onHostResume() {
                initGallagherAccessService()
            }

            override fun onHostPause() {
            }

            override fun onHostDestroy() {
            }
        })
    }

    /**
     * The same application context the module was built with; permission checks pass it to
     * DeviceHelper.
     */
    val context = appContext

    override fun getName(): String {
        return "RNSelmeRex"
    }

    companion object {
        private const val TAG = "RNSelmeRex"
        private const val unlockNotificationChannelId = "com.selmerex.UnlockNotificationChannelId"
        private const val foregroundNotificationChannelId =
            "com.selmerex.ForegroundNotificationChannelId"
        /**
         * Starts as "prod" and is replaced by the value given to onApplicationCreate.
         */
        private var ENV_ID = "prod"

        /**
         * Needs no module instance, so the host Application can call it before the React bridge
         * exists. It stores the environment id first and then configures the SDK.
         */
        fun onApplicationCreate(app: Application, envID: String) {
            ENV_ID = envID
            setupMobileAccess(app)
        }

        private fun setupMobileAccess(app: Application) {
            // The intent opens a fixed launcher activity as the main entry point in a new task.
            // One PendingIntent built from it serves as the tap action for both the unlock and the
            // foreground notifications.
            val launchIntent = Intent()
            launchIntent.setClassName(app, "com.ixvivik.one.MainActivity")
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            launchIntent.action = Intent.ACTION_MAIN
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates any earlier PendingIntent
            // for the same intent. FLAG_IMMUTABLE sets the mutability explicitly, which newer
            // Android versions require.
            val contentIntent = PendingIntent.getActivity(
                app,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The channel ids given here must match the ids of the channels created in
            // configureNotificationChannels, or the SDK's notifications have no channel on API 26
            // and above.
            val notificationsConfiguration = NotificationsConfiguration(
                unlockNotificationChannelId,
                contentIntent,
                foregroundNotificationChannelId,
                contentIntent
            )
            // Only one optional SDK feature is turned on.
            val enabledFeatures = EnumSet.of<SdkFeature>(SdkFeature.SALTO)

            val mobileAccess = MobileAccessProvider.configure(
                app,
                null,
                notificationsConfiguration,
                enabledFeatures,
                CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED,
                null
            )

            // The scan mode depends on NFC at configure time. A device with NFC switched on gets
            // FOREGROUND_ONLY Bluetooth scanning. A device with no NFC adapter, or with NFC off,
            // gets BACKGROUND_LOW_LATENCY. The choice is not revisited if NFC is toggled later.
            val nfcAdapter = NfcAdapter.getDefaultAdapter(app)
            mobileAccess.setBluetoothBackgroundScanMode(
                if (nfcAdapter != null && nfcAdapter.isEnabled) BluetoothScanMode.FOREGROUND_ONLY else BluetoothScanMode.BACKGROUND_LOW_LATENCY
            )
            mobileAccess.setIsNfcPreferred(true)
            mobileAccess.setAutomaticAccessEnabled(true)
            mobileAccess.setScanning(true)

            // NotificationChannel exists only from API 26, so older devices skip channel creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.configureNotificationChannels(app)
            }
        }

        /**
         * Creates the two channels named in NotificationsConfiguration. Unlock notifications are
         * high importance, with vibration, lights, the default notification sound and public
         * lockscreen visibility. The foreground-service channel is minimum importance with no
         * badge.
         */
        private fun configureNotificationChannels(app: Application) {
            val unlockNotificationChannel =
                NotificationChannel(unlockNotificationChannelId, "Unlock Notifications", NotificationManager.IMPORTANCE_HIGH)
            unlockNotificationChannel.enableVibration(true)
            unlockNotificationChannel.enableLights(true)
            unlockNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            unlockNotificationChannel.setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            )
            unlockNotificationChannel.description = "Unlock Device Notifications"
            // A missing NotificationManager throws here and aborts setup before either channel
            // exists.
            val notificationManager = app.getSystemService(NotificationManager::class.java)
                ?: throw RuntimeException("Unable to get NotificationManager")
            notificationManager.createNotificationChannel(unlockNotificationChannel)
            val foregroundNotificationChannel = NotificationChannel(
                foregroundNotificationChannelId, "Foreground Notification", NotificationManager.IMPORTANCE_MIN
            )
            foregroundNotificationChannel.setShowBadge(false)
            foregroundNotificationChannel.setImportance(NotificationManager.IMPORTANCE_MIN)
            foregroundNotificationChannel.description = "Foreground Notifications"
            notificationManager.createNotificationChannel(foregroundNotificationChannel)
        }
    }

    /**
     * Resolved on first access through the activity current at that moment, and cached for the
     * module's lifetime. The cast requires a non-null current activity the first time
     * isBluetoothEnabled or setupBluetooth reads it.
     */
    private val btManager: BluetoothManager? by lazy {
        (context.currentActivity as Activity).getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
    }

    // BLE uuids
    private val btServiceUUID = UUID.fromString("0000A800-0000-1000-8000-00805F9B0C27")
    /**
     * The service UUID is used both in the scan filter and to find the service after discovery.
     * This characteristic inside it receives the badge bytes.
     */
    private val btWriteCharacteristic: UUID =
        UUID.fromString("0000aa00-0000-1000-8000-00805f9b0c27")

    // BLE config
    private val scanPeriod: Long = 5000L
    /**
     * Delay in milliseconds before the "stopScanning" event after a GATT write or a failed
     * discovery. It is also passed to openSaltoDoor.
     */
    private val visibilityResetPeriod: Long = 2000L

    // Permission request codes
    private val permissionRequestEnableBT: Int = 1
    /**
     * Request codes handed to ActivityCompat.requestPermissions. The fine-location code is read
     * through App.getReactModule() from inside the listener.
     */
    private val permissionRequestFineLocation: Int = 2

    // Variables
    private var badgeNumber: String = ""
    /**
     * Signal threshold in dBm: only advertisements stronger than this start a connection.
     */
    private val rssi = -47
    /**
     * A single main-looper handler lets each new scan cancel the stop still queued by an earlier
     * one.
     */
    private val scanStopHandler = Handler(Looper.getMainLooper())

    //ScanSettings, ScanFilters, and BluetoothScanner classes are all responsible for scanning
    //Bluetooth devices and filtering them out
    var mobileAccessService: GallagherAccessService? = null
    /**
     * Scanner, settings and filters are built once in setupBluetooth, the first time the adapter
     * is enabled, and then reused.
     */
    private var bleScanner: BluetoothLeScanner? = null
    private var scanSettings: ScanSettings? = null
    private var scanFilters: List<ScanFilter>? = null

    //ScanCallback is defined with the Bluetooth features that are added into the app
    private val scanCallback: ScanCallback = object : ScanCallback() {

        // Connects only when the advertised name contains the filter text, ignoring case, and the
        // signal beats the threshold. For example, -40 dBm connects and -60 dBm is ignored.
        // connectToDevice also stops the scan, so normally one reader is written per scan.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device: BluetoothDevice = result.device
            if (result.scanRecord != null) {
                if (result.scanRecord!!.deviceName != null && result.scanRecord!!.deviceName!!.contains(
                        "RFIDeas", true
                    )
                ) {
                    if (result.rssi > rssi) connectToDevice(device)
                }
            }

        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            // Batched results are only logged; no connection is made from them.
            for (result in results) Log.i("onBatchScanResults", "ScanResult result: $result")
        }

        // A failed scan is reported to JavaScript as "failed" and is not retried.
        override fun onScanFailed(errorCode: Int) {
            emitEvent("devicesStatus", Arguments.createMap().apply {
                putString("status", "failed")
            })
        }
    }

    //gattCallback handles the communication with the connected BLE device
    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A connection leads to service discovery, which continues in onServicesDiscovered. A
            // disconnect closes the GATT client so its resources are released; the status argument
            // is not consulted.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i("gattCallback", "STATE_CONNECTED")
                    gatt.discoverServices()
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.e("gattCallback", "STATE_DISCONNECTED")
                    gatt.close()
                }

                else -> {
                    Log.e("gattCallback", "STATE_OTHER")
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // On success every characteristic with the write UUID in the matching service gets the
            // badge bytes, and each write ends in onCharacteristicWrite. On failure the link is
            // dropped and "stopScanning" is emitted after visibilityResetPeriod.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val services: List<BluetoothGattService> = gatt.services

                for (service in services) {
                    if (service.uuid == btServiceUUID) {
                        val characteristics = service.characteristics
                        for (c in characteristics) {
                            if (c.uuid == btWriteCharacteristic) {
                                // getBadgeByteArray runs at this point, so the badge used is the
                                // one stored when the write happens, not when the scan began.
                                c.value = getBadgeByteArray()
                                c.writeType =
                                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT // <-- important
                                gatt.writeCharacteristic(c)
                            }
                        }
                    }
                }
            } else {
                gatt.disconnect()
                Handler(Looper.getMainLooper()).postDelayed({
                    emitEvent("devicesStatus", Arguments.createMap().apply {
                        putString("status", "stopScanning")
                    })
                }, visibilityResetPeriod)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // The write status is not checked: any completed write disconnects and, 2000 ms later,
            // tells JavaScript to leave the scanning state.
            Log.i("onCharacteristicWrite", "characteristic write type: ${characteristic.writeType}")
            gatt.disconnect()
            Handler(Looper.getMainLooper()).postDelayed({
                emitEvent("devicesStatus", Arguments.createMap().apply {
                    putString("status", "stopScanning")
                })
            }, visibilityResetPeriod)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Nothing in this module issues reads, so this only logs.
            Log.i("onCharacteristicRead", "characteristic write type: ${characteristic.writeType}")
        }
    }

    /**
     * Returns early when a service already exists, so repeated host resumes keep the first
     * instance. Four listeners map service callbacks onto JavaScript events: toasts and logs,
     * reader status, badge request and removal outcomes, and session badge data.
     */
    fun initGallagherAccessService() {
        if (mobileAccessService != null) return

        mobileAccessService = GallagherAccessService(
            object : GallagherAccessService.MessageListener {
                override fun toast(message: String, length: Int, type: MessageType) {
                    emitEvent("badgeToast", Arguments.createMap().apply {
                        putString("message", message)
                        putInt("length", length)
                        // The "information" fallback applies only when no message type is present.
                        putString("type", type?.value ?: "information")
                    })
                }

                override fun log(
                    event: String,
                    eventType: String,
                    eventText: String?,
                    localOnly: Boolean
                ) {
                    emitEvent("badgeLog", Arguments.createMap().apply {
                        putString("event", event)
                        putString("eventType", eventType)
                        putString("eventText", eventText)
                        putBoolean("localOnly", localOnly)
                    })
                }
            },
            object : GallagherAccessService.ReaderListener {
                override fun onAccessStarted(reader: Reader) {
                    emitEvent("badgeStatus", Arguments.createMap().apply {
                        putString("status", "started")
                    })
                }

                // Reports "granted" only for a non-null result whose isAccessGranted is true. A
                // null result, with or without an error, is reported as "denied", and the error
                // itself is not forwarded.
                override fun onAccessCompleted(
                    reader: Reader,
                    accessResult: AccessResult?,
                    error: ReaderConnectionError?
                ) {
                    emitEvent("badgeStatus", Arguments.createMap().apply {
                        putString(
                            "status",
                            if (accessResult != null && accessResult.isAccessGranted) "granted" else "denied"
                        )
                    })
                }

                override fun onSaltoKeysUpdated() {
                }

                override fun onSaltoTimeout() {
                }

                override fun onReaderChanged(
                    attributes: ReaderAttributes,
                    reader: ReaderWithVisualState
                ) {
                    // Missing reader fields are sent as empty strings, so JavaScript always
                    // receives both keys.
                    emitEvent("badgeReaderName", Arguments.createMap().apply {
                        putString("readerName", reader.reader?.name ?: "")
                        putString("readerId", reader.reader?.id ?: "")
                    })
                }

                override fun onReaderUnchanged(reader: ReaderWithVisualState?) {
                }

                override fun onReaderUnavailable() {
                    // A null payload tells JavaScript that no reader is currently selected.
                    emitEvent("badgeReaderName", null)
                }

                // Asks for the Bluetooth runtime permissions and then for fine location. Both
                // calls use the current activity and the module's request codes.
                override fun checkPermission() {
                    checkBluetoothPermissions()

                    DeviceHelper.checkPermission(
                        context,
                        App.getReactModule().reactApplicationContext.currentActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        App.getReactModule().permissionRequestFineLocation
                    )
                }
            },
            object : GallagherAccessService.BadgeListener {
                override fun onCredentialsSet() {

                }

                // Needs the current activity to be an AppCompatActivity. The dialog is not
                // cancelable, so the selector always gets an answer: fingerprint and passcode
                // select a second factor with true, and the neutral button passes false with no
                // type.
                override fun onAuthTypeRequested(input: SecondFactorAuthenticationTypeSelector) {
                    val activity = App.getReactModule().reactApplicationContext.currentActivity as AppCompatActivity
                    val builder = AlertDialog.Builder(activity)
                    builder.setMessage(activity.getString(R.string.text_mobile_badge_select_auth_method))
                    builder.setCancelable(false)

                    builder.setPositiveButton(activity.getString(R.string.button_mobile_badge_fingerprint)) {
                            dialog, id -> input!!.select(true, SecondFactorAuthenticationType.FINGERPRINT)
                    }

                    builder.setNegativeButton(activity.getString(R.string.button_mobile_badge_passcode)) {
                            dialog, id -> input!!.select(true, SecondFactorAuthenticationType.PIN)
                    }

                    builder.setNeutralButton(activity.getString(R.string.button_mobile_badge_cancel)) {
                            dialog, id -> input!!.select(false, null)
                    }

                    builder.show()
                }

                override fun onRequestBadgeSuccess() {
                    emitEvent("requestBadgeSuccess", null)
                }

                override fun onRequestBadgeError(error: String?) {
                    emitEvent("requestBadgeError", Arguments.createMap().apply {
                        putString("error", error ?: "")
                    })
                }

                override fun onRequestBadgeComplete() {
                    emitEvent("requestBadgeComplete", null)
                }

                override fun onRemoveBadgeSuccess() {
                    emitEvent("removeBadgeSuccess", null)
                }

                override fun onRemoveBadgeError(error: String?) {
                    emitEvent("removeBadgeError", Arguments.createMap().apply {
                        putString("error", error ?: "")
                    })
                }

                override fun onRemoveBadgeComplete() {
                    emitEvent("removeBadgeComplete", null)
                }

            },
            object : GallagherAccessService.SessionListener {
                override fun setMobileBadgeCard(badgeNumber: String?, credentialTypeID: String?) {
                    emitEvent("mobileBadgeCard", Arguments.createMap().apply {
                        // Both fields are forwarded as given, including nulls.
                        putString("badgeNumber", badgeNumber)
                        putString("credentialTypeID", credentialTypeID)
                    })
                }

                override fun setBadgeAccess(hasAccess: Boolean) {
                    emitEvent("badgeAccess", Arguments.createMap().apply {
                        putBoolean("hasAccess", hasAccess)
                    })
                }

            })
    }

    /**
     * These two no-op methods exist so the JavaScript NativeEventEmitter can subscribe and
     * unsubscribe without errors; events are emitted whether or not anyone listens.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    @ReactMethod
    fun isBluetoothEnabled(promise: Promise?) {
        // Resolves true or false when an adapter exists and null otherwise, so JavaScript can tell
        // "off" from "unavailable". It triggers the lazy btManager lookup.
        if (btManager?.adapter != null) promise?.resolve(btManager!!.adapter.isEnabled)
        else promise?.resolve(null)
    }

    /***
     * Badge Communication Methods
     */

    @ReactMethod
    fun syncCredentials() {
        mobileAccessService!!.syncCredentials()
    }

    @ReactMethod
    fun registerCredentials(mobileBadgeString: String?, promise: Promise?) {
        // A null or blank string becomes a null badge. Otherwise Gson parses the JSON, and
        // malformed input throws JsonSyntaxException before the service is called.
        val mobileBadge = if (!mobileBadgeString.isNullOrBlank()) {
            Gson().fromJson<EmployeeAddMobileBadge>(
                mobileBadgeString, object : TypeToken<EmployeeAddMobileBadge>() {}.type
            )
        } else {
            null
        }

        // The promise resolves with whatever value the service's callback delivers,
        // asynchronously.
        mobileAccessService!!.registerCredentials(mobileBadge) { if (promise != null) promise.resolve(it) }
    }

    @ReactMethod
    fun deleteCredentials(promise: Promise?) {
        // Removes only the first credential. When there are none, null is passed to the service.
        mobileAccessService!!.deleteCredentials(mobileAccessService!!.credentials?.firstOrNull()) {
            if (promise != null) promise.resolve(it)
        }
    }

    @ReactMethod
    fun getReaders(userInitiated: Boolean, promise: Promise?) {
        // Readers are reduced to id and name pairs. An empty list resolves "[]" in both branches;
        // only a user-initiated request also shows an error toast and writes a log entry.
        var mReaders = (mobileAccessService!!.readers).map {
            ReaderDto(
                it.reader.id, it.reader.name
            )
        }
        if (mReaders.isEmpty() && userInitiated) {
            mobileAccessService!!.toast("Readers not found", -1, MessageType.ERROR)
            mobileAccessService!!.log(
                "glr", "request_reader_list", "error_reader_null_empty"
            )
            if (promise != null) promise.resolve("[]")
        } else if (promise != null) promise.resolve(Gson().toJson(mReaders))
    }

    @ReactMethod
    fun getReaderActions(readerId: String?, promise: Promise?) {
        if (!readerId.isNullOrBlank()) {
            // The promise resolves inside the service callback, once the actions for that reader
            // are known.
            mobileAccessService!!.getActionsForReader(readerId) {
                var readerActions = it.map { action -> ReaderActionDto(action.id, action.name) }
                if (promise != null) promise.resolve(Gson().toJson(readerActions))
            }
        } else {
            mobileAccessService!!.toast("Reader actions not found", -1, MessageType.ERROR)
            mobileAccessService!!.log(
                "glr", "request_reader_actions", "error_reader_actions_null_empty"
            )
            if (promise != null) promise.resolve("[]")
        }
    }

    @ReactMethod
    fun requestReaderAccess(readerId: String?) {
        // A blank id only toasts and logs: there is no promise, so JavaScript gets no result
        // either way.
        if (!readerId.isNullOrBlank()) mobileAccessService!!.requestAccess(readerId)
        else {
            mobileAccessService!!.toast("Reader info not found", -1, MessageType.ERROR)
            mobileAccessService!!.log(
                "glr", "request_reader_access", "error_reader_null_empty"
            )
        }
    }

    @ReactMethod
    fun requestReaderAction(readerId: String?, actionString: String?) {
        if (!readerId.isNullOrBlank() && !actionString.isNullOrBlank()) {
            // The action arrives as JSON with id and name. A missing name becomes an empty string
            // before the SDK ReaderAction is built.
            val readerActionDto =
                Gson().fromJson<ReaderActionDto>(actionString, object : TypeToken<ReaderActionDto>() {}.type)
            val readerAction = ReaderAction(readerActionDto.id, readerActionDto.name ?: "")
            mobileAccessService!!.requestAction(readerId, readerAction)
        } else {
            mobileAccessService!!.toast("Selected action not found", -1, MessageType.ERROR)
            mobileAccessService!!.log("glr", "request_action", "error_action_null_empty")
        }
    }

    @ReactMethod
    fun openSaltoDoor() {
        // With no keys, the method reports an error and starts a credential item sync so keys may
        // be there on a later call. Otherwise it opens with the first key, passing
        // visibilityResetPeriod.
        if (mobileAccessService!!.saltoKeys.isEmpty()) {
            mobileAccessService!!.toast("No Salto Keys found", -1, MessageType.ERROR)
            mobileAccessService!!.log("salto", "open_salto_door", "error_salto_keys_empty")
            mobileAccessService!!.mobileAccess.syncCredentialItemUpdates()
        } else
            mobileAccessService!!.openSaltoDoor(mobileAccessService!!.saltoKeys[0], visibilityResetPeriod)
    }

    /***
     * BLE Communication Methods
     */
    @ReactMethod
    fun scanAccessibleDevices(badgeNumber: String?) {

        // The badge must be stored before scanning, because the GATT write reads it later from the
        // field.
        if (!badgeNumber.isNullOrBlank()) {
            this.badgeNumber = badgeNumber
            setupBluetooth()
        } else {
            mobileAccessService!!.toast("Badge number not found", -1, MessageType.ERROR)
            mobileAccessService!!.log(
                "ble", "scan_accessible_devices", "error_badge_number_null_empty"
            )
        }

    }

    /***
     * Wallet Communication Methods
     */
    @ReactMethod
    fun initBadgeService(enabled: Boolean, shouldEnableWalletScanning: Boolean = false) {}

    @ReactMethod
    fun getWalletInfo(promise: Promise?) {
        // Always resolves null, whatever the device supports.
        if (promise != null) promise.resolve(null)
    }

    @ReactMethod
    fun addWalletPass(promise: Promise?) {
        // Always resolves false; no pass is added.
        if (promise != null) promise.resolve(false)
    }

    @ReactMethod
    fun enableSdkLogging() {
        // The appender name on the root logger marks that logging is already set up, so later
        // calls return without touching the configuration again.
        val gallagherComLogger =
            LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
        if (gallagherComLogger.getAppender("com.mellarel.security") != null) {
            return
        }

        val rootLoggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
        // reset drops every existing appender and level setting in the logback context. It has to
        // run before the new appender is attached, or the reset would remove it.
        rootLoggerContext.reset()

        val appender = GallagherLoggerAppender()
        appender.name = "com.mellarel.security"
        appender.context = rootLoggerContext
        // An appender only receives events once it has been started.
        appender.start()

        gallagherComLogger.addAppender(appender)
        gallagherComLogger.level = Level.ALL

        val log = LoggerFactory.getLogger("com.mellarel.security") as ch.qos.logback.classic.Logger
        log.level = Level.ALL
        log.info("Gallagher SDK Logging has been initialized!")
    }

    /***
     * Emit the event to the RN environment
     * @param identifier The name of the event
     * @param args The data to be passed back to RN (nullable)
     */
    private fun emitEvent(identifier: String, args: WritableMap?) {
        // Events are dropped silently when no React instance is active, so callbacks arriving
        // during reloads do nothing.
        if (!reactApplicationContext.hasActiveReactInstance()) return
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(identifier, args)
    }

    @SuppressLint("MissingPermission")
    private fun setupBluetooth() {

        // Checking for bluetooth permissions
        checkBluetoothPermissions()

        // Requests permissions first. The request is asynchronous, so setup carries on in the same
        // call. A missing activity or a device without BLE emits "error" and stops here.
        if (reactApplicationContext.currentActivity == null || (reactApplicationContext.currentActivity as Activity).packageManager.hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE
            ).not()
        ) {
            emitEvent("devicesStatus", Arguments.createMap().apply {
                putString("status", "error")
            })
            return
        }

        // Reads the adapter through the lazily cached BluetoothManager.
        val btAdapter: BluetoothAdapter? = btManager?.adapter

        // Ensures Bluetooth is available on the device and it is enabled. If not, displays a dialog requesting user permission to enable Bluetooth.
        if (btAdapter != null && btAdapter.isEnabled) {
            // The scanner, settings and filters are only built on a run where the adapter is on.
            // Low-latency, all-matches and aggressive matching are chosen for quick detection of
            // nearby readers.
            if (bleScanner == null) bleScanner = btAdapter.bluetoothLeScanner
            if (scanSettings == null) scanSettings =
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build()
            if (scanFilters == null) scanFilters = arrayListOf(
                ScanFilter.Builder().setDeviceName("RFIDeas")
                    .setServiceUuid(ParcelUuid(btServiceUUID)).build()
            )
        } else {
            // With Bluetooth off, JavaScript leaves the scanning state and the user is asked to
            // turn Bluetooth on. A SecurityException from the enable request is reported as
            // "missingBluetoothPermissions".
            emitEvent("devicesStatus", Arguments.createMap().apply {
                putString("status", "stopScanning")
            })

            // Tries to open the bluetooth enable dialog
            val enableBLuetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)

            try {
                reactApplicationContext.currentActivity!!.startActivityForResult(
                    enableBLuetoothIntent, RequestCodeType.ENABLE_BLUETOOTH.value
                )
            } catch (e: SecurityException) {
                emitEvent("devicesStatus", Arguments.createMap().apply {
                    putString("status", "missingBluetoothPermissions")
                })
            }
        }

        // Runs in both branches. If the adapter was off and no scanner was built yet,
        // scanBleDevice reports that the scanner is unavailable.
        scanBleDevice(true)
    }

    @SuppressLint("MissingPermission")
    private fun scanBleDevice(enable: Boolean) {
        try {
            // A null scanner means setupBluetooth never saw an enabled adapter.
            if (bleScanner == null) {
                mobileAccessService!!.toast("Bluetooth scanner not available", -1, MessageType.ERROR)
                mobileAccessService!!.log("ble", "scan_ble_device", "error_scanner_null")
                return;
            }

            if (enable) {
                // Scans always time out after scanPeriod (5 s), whether or not a reader was found.
                // Each call replaces any stop still queued by an earlier call.
                scanStopHandler.removeCallbacksAndMessages(null)
                // This queued stop runs even after connectToDevice has already stopped the scan,
                // so the "Scanning Stopped" toast still appears when the period ends.
                scanStopHandler.postDelayed({
                    mobileAccessService!!.toast("Scanning Stopped", -1, MessageType.LOADING)
                    mobileAccessService!!.log("ble", "stop_scanning", null)
                    bleScanner!!.stopScan(scanCallback)
                }, scanPeriod)

                mobileAccessService!!.toast("Start Scanning", -1, MessageType.LOADING)
                mobileAccessService!!.log("ble", "start_scanning", null)
                // A result must match both the device name and the service UUID in the filter
                // before onScanResult sees it.
                bleScanner!!.startScan(scanFilters, scanSettings, scanCallback)
            } else bleScanner!!.stopScan(scanCallback)
        } catch (e: Exception) {
            mobileAccessService!!.toast("Unable to scan bluetooth devices", -1, MessageType.ERROR)
            mobileAccessService!!.log("ble", "scan_ble_device", "error_${e.localizedMessage}")
        }
    }

    @SuppressLint("MissingPermission")
    private fun connectToDevice(device: BluetoothDevice) {

        Log.d("************", "connectToDevice: ${device.name}")
        Log.i("connectToDevice", "Connecting to device: ${device.name}")
        // autoConnect false asks for a direct connection now, not a background wait. The scan is
        // stopped right after, so later advertisements do not start more connections.
        device.connectGatt(
            reactApplicationContext.currentActivity, false, gattCallback
        )
        scanBleDevice(false)
    }

    /**
     * Builds the 20-byte GATT payload. Example: badge "12345" is padded to "012345", six digits
     * give 24 bits, so byte 0 is 0x18, followed by 0x01, 0x23, 0x45 and zeros.
     */
    private fun getBadgeByteArray(): ByteArray {
        //First byte holds the badge length in bits, followed by the badge number as hex bytes
        val result = ByteArray(20)

        var badgeNumber = badgeNumber

        // Padding to an even length lets the digits split cleanly into two-character hex pairs.
        if (badgeNumber.length % 2 != 0) {
            badgeNumber = "0${badgeNumber}"
        }

        // The header is the bit count written in hex and parsed back, so it must fit a signed
        // byte. For example, 30 digits give 120 (0x78), while 32 digits give "80" and toByte
        // throws. Digits beyond what fits in bytes 1 to 19 would overflow the array.
        var headerCount = Integer.toHexString(badgeNumber.length * 4)
        result[0] = headerCount.toByte(16)
        var resultPointer = 1
        var i = 0

        //converts badge number to byte array
        while (i < badgeNumber.length) {
            if (i < badgeNumber.length - 1) {
                // Each pair is read as hex, and values above 0x7F keep their bit pattern through
                // toByte; "FF" becomes -1.
                result[resultPointer] = badgeNumber.substring(i, i + 2).toInt(16).toByte()
            }
            i += 2
            resultPointer += 1
        }
        return result
    }

    /***
     * Tests if the BLUETOOTH_CONNECT / BLUETOOTH_SCAN permissions have been granted and requests them if not.
     * @return boolean true if permissions have been granted, false otherwise
     */
    private fun checkBluetoothPermissions(): Boolean {
        // The Bluetooth connect and scan runtime permissions exist only from API 31; older
        // versions return true without checking. When no activity is present, nothing is requested
        // and true is returned. The result of the user's answer is not awaited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val requiredPermissions = arrayOf(
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN
            )

            if (reactApplicationContext.currentActivity != null && !DeviceHelper.hasPermissions(context, *requiredPermissions)) {
                ActivityCompat.requestPermissions(
                    reactApplicationContext.currentActivity as Activity,
                    requiredPermissions,
                    permissionRequestEnableBT
                )
                return false
            }
        }

        return true
    }
}
