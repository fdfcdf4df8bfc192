/*
 * Builds one InquiryStateManager per create call, passing it worker factories for the inquiry API
 * calls, the child step workflows and the shared services. Each call makes new worker factories
 * and new selfie, UI, document and integration workflows. Every manager from one factory gets the
 * same api, government-ID workflow, controller, navigation state manager, event logger,
 * feature-flag manager, tracking logger and saved-state helper. The four public properties default
 * to fresh instances, and because they are public, code holding the factory can reach the same
 * instances its managers use.
 */
package com.jalrador.sdk2.inquiry.internal.state

import androidx.lifecycle.SavedStateHandle
import com.jalrador.sdk2.inquiry.document.DocumentWorkflow
import com.jalrador.sdk2.inquiry.featureflag.FeatureFlagManager
import com.jalrador.sdk2.inquiry.featureflag.network.FeatureFlagWorker
import com.jalrador.sdk2.inquiry.governmentid.GovernmentIdWorkflow
import com.jalrador.sdk2.inquiry.integration.IntegrationWorkflow
import com.jalrador.sdk2.inquiry.internal.CreateInquirySessionWorker
import com.jalrador.sdk2.inquiry.internal.CreateInquiryWorker
import com.jalrador.sdk2.inquiry.internal.ExchangeOneTimeCodeWorker
import com.jalrador.sdk2.inquiry.internal.InquiryWorkflow
import com.jalrador.sdk2.inquiry.internal.PollingWorker
import com.jalrador.sdk2.inquiry.internal.RestoreUiStepStateWorker
import com.jalrador.sdk2.inquiry.internal.TransitionBackWorker
import com.jalrador.sdk2.inquiry.internal.TransitionWorker
import com.jalrador.sdk2.inquiry.internal.UiStepSavedStateHelper
import com.jalrador.sdk2.inquiry.internal.UpdateInquirySessionWorker
import com.jalrador.sdk2.inquiry.internal.network.InquiryApi
import com.jalrador.sdk2.inquiry.selfie.SelfieWorkflow
import com.jalrador.sdk2.inquiry.shared.external_inquiry_controller.ExternalEventLogger
import com.jalrador.sdk2.inquiry.shared.external_inquiry_controller.ExternalInquiryController
import com.jalrador.sdk2.inquiry.shared.navigation.NavigationStateManager
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLogger

/**
 * The InquiryStateManager.Factory wired by hand (no Dagger component is generated here): one set of
 * dependencies, shared by the managers it creates.
 */
internal class InquiryStateManagerFactory(
  private val api: InquiryApi,
  private val trackingEventsLogger: TrackingEventsLogger,
  private val governmentIdWorkflow: GovernmentIdWorkflow,
  val externalInquiryController: ExternalInquiryController = ExternalInquiryController(),
  val navigationStateManager: NavigationStateManager = NavigationStateManager(),
  val externalEventLogger: ExternalEventLogger = ExternalEventLogger(),
  val featureFlagManager: FeatureFlagManager = FeatureFlagManager(),
) : InquiryStateManager.Factory {
  /**
   * One helper per factory. Every manager this factory creates receives it, and so does that
   * manager's RestoreUiStepStateWorker.Factory, so a manager and its restore worker share it.
   */
  private val uiStepSavedStateHelper = UiStepSavedStateHelper()

  /**
   * The arguments are positional, so they must stay in the order of InquiryStateManager's
   * constructor parameters. featureFlagManager also goes both to the manager and to its
   * FeatureFlagWorker.Factory.
   */
  override fun create(props: InquiryWorkflow.Props, savedStateHandle: SavedStateHandle) = InquiryStateManager(
    props,
    savedStateHandle,
    CreateInquiryWorker.Factory(api),
    CreateInquirySessionWorker.Factory(api),
    PollingWorker.Factory(api),
    TransitionBackWorker.Factory(api),
    TransitionWorker.Factory(api),
    UpdateInquirySessionWorker.Factory(api),
    ExchangeOneTimeCodeWorker.Factory(api),
    governmentIdWorkflow,
    SelfieWorkflow(),
    com.jalrador.sdk2.inquiry.ui.UiWorkflow(),
    DocumentWorkflow(),
    IntegrationWorkflow(),
    externalInquiryController,
    navigationStateManager,
    externalEventLogger,
    uiStepSavedStateHelper,
    RestoreUiStepStateWorker.Factory(api, uiStepSavedStateHelper),
    FeatureFlagWorker.Factory(api, featureFlagManager),
    featureFlagManager,
    trackingEventsLogger,
  )
}
