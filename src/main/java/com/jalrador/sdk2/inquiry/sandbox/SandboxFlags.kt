package com.jalrador.sdk2.inquiry.sandbox

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Debug switches of a sandbox inquiry: the status the sandbox API is asked to force on the
 * inquiry's checks (cycled by the sandbox button), and simulated NFC on government IDs.
 */
@Singleton
class SandboxFlags @Inject constructor() {
  enum class DebugForcedStatus { Passed, Failed }

  var sandboxModeEnabled: Boolean = false
  var debugForcedStatus: DebugForcedStatus? = null
    private set
  var simulateGovIdNfc: Boolean = false

  fun isSandboxModeEnabled(): Boolean = sandboxModeEnabled

  /** None -> passed -> failed -> none. */
  fun toggle() {
    debugForcedStatus = when (debugForcedStatus) {
      null -> DebugForcedStatus.Passed
      DebugForcedStatus.Passed -> DebugForcedStatus.Failed
      DebugForcedStatus.Failed -> null
    }
  }

  companion object {
    fun toKey(status: DebugForcedStatus?): String = status?.name?.lowercase() ?: "none"
  }
}
