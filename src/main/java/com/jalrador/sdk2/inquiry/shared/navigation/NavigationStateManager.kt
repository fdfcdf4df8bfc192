/*
 * Holds one State in a StateFlow that starts with every flag false. Each setter replaces only its
 * own fields, so back/cancel availability and the back-transition flag change independently.
 */
package com.jalrador.sdk2.inquiry.shared.navigation

import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the host's back and cancel controls are available for the current step. */
class NavigationStateManager @Inject constructor() {
  data class State(val canGoBack: Boolean, val canCancel: Boolean, val isTransitioningBack: Boolean)

  private val _state = MutableStateFlow(State(canGoBack = false, canCancel = false, isTransitioningBack = false))
  val state: StateFlow<State> = _state

  fun setState(canGoBack: Boolean, canCancel: Boolean) {
    // copy keeps isTransitioningBack. For example, after setTransitioningBack(true), calling
    // setState(true, false) gives State(true, false, true).
    _state.value = _state.value.copy(canGoBack = canGoBack, canCancel = canCancel)
  }

  fun setTransitioningBack(isTransitioningBack: Boolean) {
    // copy keeps canGoBack and canCancel as they were last set.
    _state.value = _state.value.copy(isTransitioningBack = isTransitioningBack)
  }
}
