/*
 * Serializable DTOs for the step the inquiry API says comes next. Each NextStep subtype carries
 * the step's name and its own settings, with nested types for raw asset JSON, localized texts and
 * prompt or pending page strings. Selfie's enums and localizations are turned into selfie workflow
 * types by the mappers in SelfieWorkflow.kt.
 */
package com.jalrador.sdk2.inquiry.network.dto

import java.io.Serializable

/** Where a step's pending-page text sits when the API names no position. */
const val DEFAULT_PROCESSING_TEXT_POSITION = "middle"

/** The inquiry's next step as the API describes it. */
sealed class NextStep : Serializable {
  /**
   * Each subtype takes this as its first constructor parameter.
   */
  abstract val name: String

  /**
   * A nested Serializable holder, not itself a NextStep. All four texts are nullable.
   */
  data class CancelDialog(
    val title: String?,
    val prompt: String?,
    val btnResume: String?,
    val btnSubmit: String?,
  ) : Serializable

  /** A government-ID capture step: the ID classes it accepts. */
  data class GovernmentId(override val name: String, val idClasses: List<IdClass>) : NextStep() {
    /**
     * Raw asset JSON, null when none is given.
     */
    data class AssetConfig(val json: String? = null) : Serializable
    data class IdClass(val idClass: String, val requiresBack: Boolean) : Serializable
    data class Localizations(val texts: Map<String, String>) : Serializable
  }

  data class Selfie(override val name: String) : NextStep() {
    /**
     * Mapped one-to-one to Selfie.SelfieType by to(). For example, PROFILE_AND_CENTER becomes
     * ProfileAndCenter.
     */
    enum class CaptureMethod { ONLY_CENTER, PROFILE_AND_CENTER, CONFIGURABLE_POSES }
    /**
     * Mapped one-to-one to Selfie.Pose by to().
     */
    enum class Pose { CENTER, LEFT, RIGHT }
    data class AssetConfig(val json: String? = null) : Serializable
    /**
     * Every text defaults to null, so a text the API leaves out stays null.
     */
    data class PromptPage(
      val cameraPermissionsTitle: String? = null,
      val cameraPermissionsPrompt: String? = null,
      val cameraPermissionsAllowButtonText: String? = null,
      val cameraPermissionsCancelButtonText: String? = null,
      val microphonePermissionsTitle: String? = null,
      val microphonePermissionsPrompt: String? = null,
      val microphonePermissionsBtnContinueMobile: String? = null,
      val microphonePermissionsBtnCancel: String? = null,
    ) : Serializable
    /**
     * Localizations.to(centerOnly) in SelfieWorkflow.kt drops the keys starting with "profile"
     * when only the center pose is captured.
     */
    data class Localizations(val promptPage: PromptPage, val texts: Map<String, String>) : Serializable
  }

  data class Document(override val name: String, val config: Config) : NextStep() {
    /**
     * Which page the document step opens on.
     */
    enum class StartPage { PROMPT, REVIEW }
    data class AssetConfig(val json: String? = null) : Serializable
    data class PromptPage(
      val title: String? = null,
      val prompt: String? = null,
      val disclaimer: String? = null,
      val btnSubmit: String? = null,
      val cameraPermissionsTitle: String? = null,
      val cameraPermissionsPrompt: String? = null,
      val cameraPermissionsAllowButtonText: String? = null,
      val cameraPermissionsCancelButtonText: String? = null,
    ) : Serializable
    /**
     * Both texts are optional.
     */
    data class PendingPage(val title: String? = null, val description: String? = null) : Serializable
    data class Localizations(val promptPage: PromptPage, val pendingPage: PendingPage) : Serializable
    /**
     * Most fields are nullable. Only startPage and localizations are required.
     */
    data class Config(
      val documentId: String?,
      val startPage: StartPage,
      val localizations: Localizations,
      val fieldKeyDocument: String?,
      val kind: String?,
      val documentFileLimit: Int?,
      val backStepEnabled: Boolean?,
      val cancelButtonEnabled: Boolean?,
      val pendingPageTextVerticalPosition: String?,
    ) : Serializable
  }

  /**
   * localizations and its promptPage are both nullable, so the GPS texts can be absent at either
   * level.
   */
  data class Ui(
    override val name: String,
    val components: List<Component>,
    val localizations: Localizations?,
  ) : NextStep() {
    /** One UI component; [value] is its current value, as text. */
    data class Component(val name: String, val type: String, val value: String? = null) : Serializable
    /**
     * Texts for the location permission prompt and for the prompt to switch the location feature
     * on. All default to null.
     */
    data class PromptPage(
      val gpsPermissionsTitle: String? = null,
      val gpsPermissionsPrompt: String? = null,
      val gpsPermissionsAllowButtonText: String? = null,
      val gpsPermissionsBtnCancel: String? = null,
      val gpsFeatureTitle: String? = null,
      val gpsFeaturePrompt: String? = null,
      val gpsFeatureTurnOnText: String? = null,
    ) : Serializable
    data class Localizations(val promptPage: PromptPage?) : Serializable
  }

  /**
   * Carries only the step's name.
   */
  data class Complete(override val name: String) : NextStep()
}
