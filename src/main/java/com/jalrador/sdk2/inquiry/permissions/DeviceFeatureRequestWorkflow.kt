/*
 * Reads, on a worker, whether a device feature is switched on and emits that as the output. The
 * workflow's rendering is Unit and it keeps no state.
 */
package com.jalrador.sdk2.inquiry.permissions

import android.content.Context
import android.location.LocationManager
import com.squareup.workflow1.StatelessWorkflow
import com.squareup.workflow1.Worker
import com.squareup.workflow1.action
import com.squareup.workflow1.runningWorker
import javax.inject.Inject

/** Device features a step needs switched on besides its permission. */
enum class DeviceFeature { Location }

/** Outputs whether the device feature is switched on. */
internal class DeviceFeatureRequestWorkflow @Inject constructor(
  private val context: Context,
) : StatelessWorkflow<DeviceFeature, Boolean, Unit>() {
  override fun render(renderProps: DeviceFeature, context: RenderContext) {
    // The worker is keyed by the feature's name, so each feature gets its own check. The boolean
    // it returns is passed straight through as the output.
    context.runningWorker(Worker.from { isEnabled(renderProps) }, renderProps.name) { enabled -> action { setOutput(enabled) } }
  }

  private fun isEnabled(feature: DeviceFeature): Boolean = when (feature) {
    // A null LocationManager counts as switched off, because the comparison with true fails.
    DeviceFeature.Location -> context.getSystemService(LocationManager::class.java)?.isLocationEnabled == true
  }
}
