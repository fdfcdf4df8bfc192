package com.jalrador.sdk2.inquiry.shared.external_inquiry_controller

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Requests the host app sends to a running inquiry. */
sealed class ControllerRequest {
  data class Transition(val reuseWorkflow: Boolean) : ControllerRequest()
  data object Restart : ControllerRequest()
  data object Cancel : ControllerRequest()
}

/** Lets the host app drive a running inquiry: transition, restart, cancel. */
class ExternalInquiryController @Inject constructor() {
  private val requests = MutableSharedFlow<ControllerRequest>(extraBufferCapacity = 8)

  val controllerRequestFlow: Flow<ControllerRequest> = requests

  fun send(request: ControllerRequest) {
    requests.tryEmit(request)
  }
}
