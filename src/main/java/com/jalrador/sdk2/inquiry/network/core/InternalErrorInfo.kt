/*
 * A closed set of failure kinds, each carrying a debugMessage. Only the network kind also holds an
 * HTTP-style code, the parsed API error and whether the failure is recoverable. Every kind is
 * Serializable.
 */
package com.jalrador.sdk2.inquiry.network.core

import java.io.Serializable

/** Why an inquiry call or step failed. */
sealed class InternalErrorInfo : Serializable {
  abstract val debugMessage: String

  /**
   * If no message is given, it is built from the code. For example, code 429 gives "Network error
   * 429". responseError may be null.
   */
  data class NetworkErrorInfo(
    val code: Int,
    val responseError: ErrorResponse.Error?,
    val isRecoverable: Boolean,
    override val debugMessage: String = "Network error $code",
  ) : InternalErrorInfo()

  /**
   * The remaining kinds carry only their message.
   */
  data class CameraErrorInfo(override val debugMessage: String) : InternalErrorInfo()
  data class ConfigurationErrorInfo(override val debugMessage: String) : InternalErrorInfo()
  data class IntegrationErrorInfo(override val debugMessage: String) : InternalErrorInfo()
  data class NoDiskSpaceErrorInfo(override val debugMessage: String) : InternalErrorInfo()
  data class PermissionErrorInfo(override val debugMessage: String) : InternalErrorInfo()
  data class UnknownErrorInfo(override val debugMessage: String) : InternalErrorInfo()
  data class WebRtcIntegrationErrorInfo(override val debugMessage: String) : InternalErrorInfo()
  data class InvalidOneTimeLinkCode(override val debugMessage: String) : InternalErrorInfo()
}
