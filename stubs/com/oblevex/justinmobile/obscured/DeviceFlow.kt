// Stands in for the JustIN mobile SDK's (Salto locks) BLE flow plumbing used by MasterDeviceManager:
// the device, the flow's state, its flags and callbacks, and receiver registration.
package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey

class JustinBluetoothDevice(private val address: String?) {
    fun getAddress(): String? = address
}

/** What a flow hands back when the lock reports an operation. */
class OperationResultReport(val opResult: Int, val auditTrailEvents: String)

interface OperationCallback {
    fun retrieveDigitalKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey?

    fun onOperationResult(opResultReportData: OperationResultReport)

    fun onError(ex: JustinException, retryWith: DigitalKey?)
}

interface DeviceManager {
    fun start(digitalKey: DigitalKey?, retryCount: Int, callback: OperationCallback)

    fun setDevice(device: JustinBluetoothDevice)

    fun cancel()
}

interface StateObserver<T> {
    fun onStateChanged(changed: Boolean, state: T)
}

interface Operation {
    fun stop()
}

class FlowStatus {
    enum class Status { IDLE, CONNECTING, RUNNING }

    enum class Event { connect, disconnect }
}

/** A flow's status; a disconnect is handled (by retrying the connection) only while a flow runs. */
class FlowState {
    var status = FlowStatus.Status.IDLE
        private set

    fun reset() {
        status = FlowStatus.Status.IDLE
    }

    fun setStatus(status: FlowStatus.Status) {
        this.status = status
    }

    fun handleEvent(event: FlowStatus.Event): Boolean = when (event) {
        FlowStatus.Event.connect -> (status == FlowStatus.Status.IDLE).also { if (it) status = FlowStatus.Status.CONNECTING }
        FlowStatus.Event.disconnect -> (status != FlowStatus.Status.IDLE).also { if (it) status = FlowStatus.Status.CONNECTING }
    }
}

class ConnectionFlags {
    private var running = false

    fun isRunning(): Boolean = running

    fun setRunning(running: Boolean) {
        this.running = running
    }

    /** The stand-in's flows are never retried, so the flag is not kept. */
    fun setRetryable(retryable: Boolean) {
    }
}

enum class BroadcastActions(private val action: String) {
    flowAction("com.oblevex.justinmobile.FLOW");

    fun action(): String = action
}

object ContextUtils {
    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, action: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, IntentFilter(action))
        }
    }
}
