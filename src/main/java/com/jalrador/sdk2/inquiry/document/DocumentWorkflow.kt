/*
 * Holds the document upload step as a workflow whose rendering is its own Input. render returns
 * the props unchanged, so the step's texts, page list, limits and styles are read straight from
 * Input. The only state is the start page. It is taken from props.startPage when the workflow
 * starts, and no action in this class changes it. Nothing is snapshotted, so a restored workflow
 * starts again from the props' start page.
 */
package com.jalrador.sdk2.inquiry.document

import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyle
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import javax.inject.Inject

/**
 * The document upload step. Its screens are not part of this SDK fragment: the workflow keeps the
 * step's props as its rendering and the host sends the step's outputs.
 */
class DocumentWorkflow @Inject constructor() :
  StatefulWorkflow<DocumentWorkflow.Input, DocumentWorkflow.State, DocumentWorkflow.Output, Any>() {

  /**
   * Which page the step opens on: the prompt, or the review of an existing document named by its
   * ID.
   */
  sealed class StartPage {
    data object Prompt : StartPage()
    data class Review(val documentId: String) : StartPage()
  }

  data class State(val startPage: StartPage)

  data class Input(
    val sessionToken: String,
    val inquiryId: String,
    val fromStep: String,
    val fromComponent: String,
    val titleText: String?,
    val promptText: String?,
    val disclaimerText: String?,
    val btnSubmitText: String?,
    val pendingTitleText: String?,
    val pendingDescriptionText: String?,
    val fieldKey: String?,
    val kind: String?,
    val documentId: String?,
    val startPage: StartPage,
    val pages: List<String>,
    val documentFileLimit: Int?,
    val backStepEnabled: Boolean,
    val cancelButtonEnabled: Boolean,
    val cameraPermissionsTitle: String?,
    val cameraPermissionsPrompt: String?,
    val cameraPermissionButtonText: String?,
    val cameraPermissionButtonCancel: String?,
    val styles: StepStyle?,
    val assetConfig: NextStep.Document.AssetConfig,
    val pendingPageTextVerticalPosition: String,
  )

  /**
   * The ways the step can end. This class emits none of them itself, since render sets up no
   * actions.
   */
  sealed class Output {
    data object Back : Output()
    data object Canceled : Output()
    data object Finished : Output()
    data class Errored(val cause: InternalErrorInfo) : Output()
  }

  /**
   * The snapshot is ignored, so the state comes only from the props.
   */
  override fun initialState(props: Input, snapshot: Snapshot?): State = State(props.startPage)

  override fun render(renderProps: Input, renderState: State, context: RenderContext): Any = renderProps

  override fun snapshotState(state: State): Snapshot? = null
}
