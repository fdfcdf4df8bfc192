/*
 * Base class for running one flow against a Bluetooth device. start connects GATT through the BLE
 * service and registers a broadcast receiver for the flow action, while subclasses supply flow
 * setup and intent handling. The running flag in connectionFlags ties these together: start sets
 * it, and internalCallback forwards a result or error to the caller's callback only while it is
 * set, clearing it first. finishExecution and cancel both remove the receiver and close the GATT.
 * Only finishExecution reports an error; cancel drops the callback so that nothing further is
 * reported.
 */
package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

abstract class MasterDeviceManager(
    var context: Context,
    justinBleService: JustinBleService,
    private var device: JustinBluetoothDevice
) : DeviceManager {

    var bleService: JustinBleService = justinBleService
    private val logger = LoggerFactory.getLogger(MasterDeviceManager::class.java)
    private var receiver: BroadcastReceiver? = null
    private var callback: OperationCallback? = null
    var flowListener: StateObserver<FlowState?>? = null
    var currentOperation: Operation? = null
    protected var digitalKey: DigitalKey? = null
    var flowState: FlowState = FlowState()
    var connectionFlags: ConnectionFlags = ConnectionFlags()
    /**
     * Only the first onOperationResult or onError after start reaches the caller, because each
     * clears the running flag before forwarding it; any later report is dropped.
     */
    val internalCallback: OperationCallback = object : OperationCallback {
        override fun retrieveDigitalKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey? {
            return if (connectionFlags.isRunning() && callback != null) {
                callback!!.retrieveDigitalKey(digitalKeyRetrieveParams)
            } else {
                null
            }
        }

        override fun onOperationResult(opResultReportData: OperationResultReport) {
            if (connectionFlags.isRunning()) {
                connectionFlags.setRunning(false)
                if (callback != null) {
                    callback!!.onOperationResult(opResultReportData)
                }
            }
        }

        override fun onError(ex: JustinException, retryWith: DigitalKey?) {
            if (connectionFlags.isRunning()) {
                connectionFlags.setRunning(false)
                if (callback != null) {
                    callback!!.onError(ex, retryWith)
                }
            }
        }
    }

    /**
     * Running is set before connecting, so a failed connect still reaches the new callback: that
     * path goes through finishExecution and internalCallback.onError.
     */
    override fun start(digitalKey: DigitalKey?, retryCount: Int, callback: OperationCallback) {
        connectionFlags.setRunning(true)
        connectionFlags.setRetryable(false)
        this.digitalKey = digitalKey
        this.callback = callback
        currentOperation = null
        logger.debug("Starting flow version ")
        onPrepareFlow()
        onStartFlow()
        // The flow state is reset after the subclass hooks run, then reported to flowListener as
        // IDLE.
        flowState.reset()
        flowState.setStatus(FlowStatus.Status.IDLE)
        if (flowListener != null) {
            flowListener!!.onStateChanged(true, flowState)
        }

        //Connect GATT if address is not empty
        if (!device.getAddress().isNullOrEmpty()) {
            // A failed connect, like a missing address below, is first offered to the flow state
            // as a disconnect event. The run finishes with an error only if that event is not
            // handled.
            if (!bleService.connect(device.getAddress())) {
                if (!flowState.handleEvent(FlowStatus.Event.disconnect)) {
                    finishExecution(JustinException(400))
                }
            }
        } else {
            if (!flowState.handleEvent(FlowStatus.Event.disconnect)) {
                finishExecution(JustinException(400))
            }
        }
        // Removes any receiver left from an earlier run. If the connect step already finished the
        // run, running is now false and no new receiver is registered.
        unregisterReceiver()
        if (!connectionFlags.isRunning()) {
            return
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleIntent(intent)
            }
        }
        ContextUtils.registerReceiver(context, receiver as BroadcastReceiver, BroadcastActions.flowAction.action())
    }

    protected abstract fun onPrepareFlow()

    protected abstract fun onStartFlow()

    /**
     * Sets the device to connect the BluetoothGatt to.
     * @param device JustinBluetoothDevice
     */
    override fun setDevice(device: JustinBluetoothDevice) {
        // Takes effect at the next start, which reads the address.
        this.device = device
    }

    override fun cancel() {
        logger.debug("Canceling MasterDeviceManager processes...")
        // With running cleared and the callback removed, internalCallback ignores any result or
        // error reported after this.
        connectionFlags.setRunning(false)
        connectionFlags.setRetryable(false)
        unregisterReceiver()
        callback = null
        digitalKey = null
        disconnectGatt()
        flowState.setStatus(FlowStatus.Status.IDLE)
        if (currentOperation != null) {
            currentOperation!!.stop()
        }
        logger.debug("MasterDeviceManager processes cancelled")
    }

    protected abstract fun handleIntent(intent: Intent)

    /**
     * Returns false instead of throwing when the context rejects the call, for example when no
     * receiver is currently registered.
     */
    fun unregisterReceiver(): Boolean {
        return try {
            context.unregisterReceiver(receiver)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Disconnects and closes the current GATT, ignoring any failure
     */
    private fun disconnectGatt() {
        logger.debug("tryDisconnectGattIfConnected")
        try {
            //Disconnect device
            bleService.disconnect()
            //Close GATT
            bleService.close()
        } catch (ignored: Exception) {
        }
    }

    fun finishWithError(justinException: JustinException) {
        finishExecution(justinException)
    }

    //region Finish methods
    fun finishWithError(justinException: JustinException, forceDisconnect: Boolean) {
        finishExecution(justinException, forceDisconnect)
    }

    /**
     * Shared failure path: it clears the key, removes the receiver, sets IDLE, closes the GATT
     * unless forceDisconnect is false, and then reports through internalCallback. The error
     * therefore reaches the caller only while a run is active, and the single-argument
     * finishWithError always disconnects.
     */
    fun finishExecution(justinException: JustinException, forceDisconnect: Boolean = true, retryWith: DigitalKey? = null) {
        logger.debug("Finishing execution with $justinException and force $forceDisconnect")

        //Stop receivers
        digitalKey = null
        unregisterReceiver()

        //Set IDLE state
        flowState.setStatus(FlowStatus.Status.IDLE)
        if (forceDisconnect) {
            disconnectGatt()
        }
        internalCallback.onError(justinException, retryWith)
    }

}
