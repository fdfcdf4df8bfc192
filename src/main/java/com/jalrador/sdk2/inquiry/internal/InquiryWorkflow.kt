/*
 * Defines the inquiry flow's contract with its host. The three Props variants choose how it
 * starts: from a template, a one-time link code or an existing inquiry id. Output lists the ways
 * it ends, and Screen carries the loading screen's rendering.
 */
package com.jalrador.sdk2.inquiry.internal

import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyle
import java.io.Serializable

/** The inquiry flow as the host starts it: its props, its one output and its loading screen. */
object InquiryWorkflow {
  /** How an inquiry is started; [environment] is "production" or "sandbox". */
  sealed class Props {
    abstract val environment: String
    abstract val theme: Int?

    data class TemplateProps(
      val templateId: String?,
      val templateVersion: String? = null,
      val accountId: String? = null,
      val environmentId: String? = null,
      val referenceId: String? = null,
      val fields: Map<String, Serializable?>? = null,
      val themeSetId: String? = null,
      val staticInquiryTemplate: String? = null,
      val redirectUri: String? = null,
      override val environment: String = "production",
      override val theme: Int? = null,
    ) : Props()

    /**
     * Only the code is required; the environment defaults to "production" here as in every
     * variant.
     */
    data class OneTimeCodeProps(
      val oneTimeLinkCode: String,
      override val environment: String = "production",
      override val theme: Int? = null,
    ) : Props()

    /**
     * sessionToken may be left null when only the inquiry id is known.
     */
    data class InquiryProps(
      val inquiryId: String,
      val sessionToken: String? = null,
      override val environment: String = "production",
      override val theme: Int? = null,
    ) : Props()
  }

  /** How the inquiry ended (the host screen's result). */
  sealed class Output : Serializable {
    /**
     * Unlike Cancel and Error, a completed inquiry always has an inquiry id and a session token.
     */
    data class Complete(
      val inquiryId: String,
      val status: String?,
      val fields: Map<String, Serializable?>?,
      val sessionToken: String,
      val redirectUri: String?,
    ) : Output()

    /**
     * inquiryId and sessionToken are nullable, so a Cancel can be produced before either exists.
     */
    data class Cancel(
      val inquiryId: String?,
      val sessionToken: String?,
      val styles: StepStyle?,
      val titleText: String?,
      val promptText: String?,
      val btnResume: String?,
      val btnSubmit: String?,
      val includeCameFromStep: Boolean = true,
    ) : Output()

    data class Error(
      val debugMessage: String,
      val errorCode: ErrorCode,
      val cause: InternalErrorInfo,
      val sessionToken: String?,
    ) : Output()

    data class ReinitializeWithFallbackMode(
      val inquiryId: String,
      val sessionToken: String?,
    ) : Output()
  }

  sealed class Screen {
    /**
     * backAction is a lambda, so this data class compares it by identity; two screens built with
     * separate lambdas are never equal.
     */
    data class InquiryLoadingScreen(
      val styles: StepStyle?,
      val useBasicSpinner: Boolean,
      val backAction: () -> Unit,
    ) : Screen()
  }
}
