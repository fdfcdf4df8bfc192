/*
 * A two-state workflow. It starts in RequestingPermission and runs a worker for the props
 * permission. A granted Location permission moves it to CheckingDeviceFeature, where it renders
 * DeviceFeatureRequestWorkflow. Every other result ends at once through finish, which logs the
 * answer and then emits the Output. Nothing is snapshotted.
 */
package com.jalrador.sdk2.inquiry.permissions

import android.content.Context
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLogger
import com.jalrador.sdk2.inquiry.tracking.model.PermissionTrackingEventData
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.WorkflowAction
import com.squareup.workflow1.action
import com.squareup.workflow1.runningWorker
import javax.inject.Inject

/**
 * Asks for one permission (PermissionRequestWorker). A granted location permission is only of use
 * with the device's location switched on, so that is checked next (DeviceFeatureRequestWorkflow).
 * The answer is logged as "granted" or "denied" and is the output.
 */
internal class PermissionRequestWorkflow @Inject constructor(
  private val applicationContext: Context,
  private val permissionRequestWorkerFactory: PermissionRequestWorker.Factory,
  private val deviceFeatureRequestWorkflow: DeviceFeatureRequestWorkflow,
  private val trackingEventsLogger: TrackingEventsLogger,
) : StatefulWorkflow<Permission, PermissionRequestWorkflow.State, PermissionRequestWorkflow.Output, Unit>() {
  enum class State { RequestingPermission, CheckingDeviceFeature }

  data class Output(val permission: Permission, val granted: Boolean)

  override fun initialState(props: Permission, snapshot: Snapshot?): State = State.RequestingPermission

  override fun render(renderProps: Permission, renderState: State, context: RenderContext) {
    when (renderState) {
      State.RequestingPermission -> context.runningWorker(permissionRequestWorkerFactory.create(renderProps)) { result ->
        action {
          // Any worker output other than Success counts as denied.
          val granted = result == PermissionRequestWorker.Output.Success
          // For example, a granted Camera permission finishes as (Camera, true), a denied Location
          // finishes as (Location, false) with no check, and a granted Location goes on to the
          // device check.
          if (granted && props == Permission.Location) {
            state = State.CheckingDeviceFeature
          } else {
            finish(props, granted)
          }
        }
      }
      // For Location, the final answer is whether the feature is on. A granted permission with
      // location switched off is output and logged as denied.
      State.CheckingDeviceFeature -> context.renderChild(deviceFeatureRequestWorkflow, DeviceFeature.Location) { enabled ->
        action { finish(props, enabled) }
      }
    }
  }

  /**
   * Logs before emitting. The logged permission is its Manifest string, for example
   * android.permission.CAMERA.
   */
  private fun WorkflowAction<Permission, State, Output>.Updater.finish(permission: Permission, granted: Boolean) {
    trackingEventsLogger.logPermissionEvent(
      PermissionTrackingEventData(permission.toPermissionString(), if (granted) "granted" else "denied")
    )
    setOutput(Output(permission, granted))
  }

  /**
   * Without a snapshot, a restored workflow starts again at RequestingPermission.
   */
  override fun snapshotState(state: State): Snapshot? = null
}
