/*
 * Holds the inputs the API workers take and the results they emit. Each result is a sealed
 * Success/Error pair whose Error wraps an InternalErrorInfo, so a workflow can handle every call
 * with an exhaustive when.
 */
package com.jalrador.sdk2.inquiry.internal.network

import com.jalrador.sdk2.inquiry.internal.InquiryState
import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.shared.inquiry_session.InquirySessionConfig
import java.io.Serializable

/** What the create call answered about the inquiry's session (its token, when it made one). */
data class InquirySessionDataWrapper(val sessionToken: String?) : Serializable

/** The values an inquiry is created or resumed with. */
data class InquiryAttributes(
  val inquiryTemplate: String? = null,
  val inquiryTemplateVersion: String? = null,
  val inquiryId: String? = null,
  val sessionToken: String? = null,
  val environment: String,
  val environmentId: String? = null,
  val accountId: String? = null,
  val referenceId: String? = null,
  val accountAttributes: Map<String, Serializable?>? = null,
  val themeSetId: String? = null,
)

/**
 * fallbackSessionToken and inquirySession both come from the answer's session_token field;
 * CreateInquiryWorker always leaves debugMessage null.
 */
sealed class CreateInquiryResult {
  data class Success(
    val inquiryId: String,
    val fallbackSessionToken: String?,
    val inquirySession: InquirySessionDataWrapper?,
  ) : CreateInquiryResult()

  data class Error(val cause: InternalErrorInfo, val debugMessage: String?) : CreateInquiryResult()
}

/**
 * inquirySessionConfig is InquirySessionConfig.Default when the answer gave no numeric polling
 * interval.
 */
sealed class CreateInquirySessionResult {
  data class Success(val sessionToken: String, val inquirySessionConfig: InquirySessionConfig) :
    CreateInquirySessionResult()

  data class Error(val cause: InternalErrorInfo) : CreateInquirySessionResult()
}

/**
 * sessionToken is null when the exchange answer carried none.
 */
sealed class ExchangeOneTimeCodeResult {
  data class Success(val inquiryId: String, val sessionToken: String?) : ExchangeOneTimeCodeResult()
  data class Error(val cause: InternalErrorInfo) : ExchangeOneTimeCodeResult()
}

internal sealed class TransitionBackResult {
  data class Success(val nextState: InquiryState) : TransitionBackResult()
  data class Error(val cause: InternalErrorInfo) : TransitionBackResult()
}

sealed class UpdateInquiryResult {
  /**
   * An object, since a successful update carries no data.
   */
  data object Success : UpdateInquiryResult()
  data class Error(val cause: InternalErrorInfo) : UpdateInquiryResult()
}
