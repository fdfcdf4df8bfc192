package com.jalrador.sdk2.inquiry.shared.systemUiController

import android.view.Window
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.ViewEnvironmentKey
import com.squareup.workflow1.ui.WorkflowUiExperimentalApi

/** The window whose system bars a screen may colour, as its ViewEnvironment carries it. */
class SystemUiWindow(val window: Window?) {
  @OptIn(WorkflowUiExperimentalApi::class)
  companion object : ViewEnvironmentKey<SystemUiWindow>(SystemUiWindow::class) {
    override val default: SystemUiWindow get() = SystemUiWindow(null)
  }
}

/** Colours the status bar of the environment's window, if it has one. */
@OptIn(WorkflowUiExperimentalApi::class)
fun updateSystemUiColor(viewEnvironment: ViewEnvironment, color: Int) {
  viewEnvironment[SystemUiWindow].window?.let { SystemUiController().setStatusBarColor(it, color) }
}
