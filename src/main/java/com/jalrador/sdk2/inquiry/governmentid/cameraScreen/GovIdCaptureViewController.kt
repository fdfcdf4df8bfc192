/*
 * Builds the capture screen's view tree in code and fills it from each rendering through bind. The
 * root FrameLayout stacks, from bottom to top: the full-size preview, the ID frame view centred on
 * it, a column of texts at the top, a row of buttons at the bottom and a centred spinner. bind
 * stores the frame assets and sizes the frame at once. onViewCreated adds a layout listener that
 * resizes the frame whenever the root changes size, so the frame's height follows the root's
 * width.
 */
package com.jalrador.sdk2.inquiry.governmentid.cameraScreen

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import com.jalrador.sdk2.inquiry.governmentid.IdFrameAssets
import com.jalrador.sdk2.inquiry.governmentid.Screen
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.jalrador.sdk2.inquiry.network.dto.ui.styling.StepStyle
import com.jalrador.sdk2.inquiry.shared.navigation.NavigationStateManager

/**
 * The capture screen's views, built in code over the camera preview: texts, the ID frame
 * (pointOfInterestView), shutter, flash, back and close.
 */
internal class GovIdCaptureViewController(context: Context, previewView: View) {
  val root = FrameLayout(context)
  val pointOfInterestView = View(context)
  val titleView = TextView(context)
  val messageView = TextView(context)
  val hintView = TextView(context)
  val disclaimerView = TextView(context)
  val shutterButton = Button(context).apply { text = "Capture" }
  val flashButton = ToggleButton(context)
  val backButton = Button(context).apply { text = "Back" }
  val closeButton = Button(context).apply { text = "Close" }
  private val spinner = android.widget.ProgressBar(context)

  init {
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The preview is added first so every later view
    // draws over it.
    root.addView(previewView, FrameLayout.LayoutParams(-1, -1))
    // The frame starts at height 0 and shows nothing until sizeFrame sets its height from the
    // assets.
    root.addView(pointOfInterestView, FrameLayout.LayoutParams(-1, 0, Gravity.CENTER))
    root.addView(LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      listOf(titleView, messageView, hintView, disclaimerView).forEach { addView(it) }
    }, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
    root.addView(LinearLayout(context).apply {
      listOf(backButton, flashButton, shutterButton, closeButton).forEach { addView(it) }
    }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    root.addView(spinner, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
  }

  /** Sizes the ID frame once the root is laid out. */
  fun onViewCreated() {
    root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> sizeFrame() }
  }

  /**
   * Null until the first bind, so a layout pass before that leaves the frame at its current
   * height.
   */
  private var assets: IdFrameAssets? = null

  private fun sizeFrame() {
    val aspect = assets?.aspectRatio ?: return
    // The height is 90% of the root's width divided by the ratio. For example, a root 1000 px wide
    // with the ID card ratio 1.586 gives 900 / 1.586, which is 567 px.
    val height = (root.width * 0.9f / aspect).toInt()
    // The layout params are replaced only when the height actually changes. Setting them requests
    // a new layout, which calls the layout listener and this method again.
    if (pointOfInterestView.layoutParams.height != height) {
      pointOfInterestView.layoutParams = (pointOfInterestView.layoutParams as FrameLayout.LayoutParams).apply { this.height = height }
    }
  }

  fun bind(
    message: String?,
    disclaimer: String?,
    title: String?,
    hint: String?,
    captureButtonStyle: Screen.CameraScreen.ManualCapture,
    side: Screen.CameraScreen.Side,
    overlay: Screen.CameraScreen.Overlay,
    assets: IdFrameAssets,
    samplePhoto: String?,
    showOnlyLogo: Boolean,
    showOnlySpinner: Boolean,
    navigationState: NavigationStateManager.State?,
    captureTips: List<String>,
    assetConfig: NextStep.GovernmentId.AssetConfig?,
    playSideTransition: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onFlashButtonClicked: (Boolean) -> Unit,
    onShutterButtonClicked: () -> Unit,
    onPreviewViewClicked: () -> Unit,
    styles: StepStyle?,
  ) {
    this.assets = assets
    titleView.text = title
    messageView.text = message
    // The hint comes first, then each capture tip, one per line. A null hint leaves only the tips.
    hintView.text = (listOfNotNull(hint) + captureTips).joinToString("\n")
    disclaimerView.text = disclaimer
    // The content description names the overlay and the side, with the sample photo in brackets
    // when there is one, e.g. "IdCard Front".
    pointOfInterestView.contentDescription = "${overlay.name} ${side.name}" + (samplePhoto?.let { " ($it)" } ?: "")
    // Hidden removes the shutter and Disabled shows it but greys it out. Only Enabled lets it be
    // pressed.
    shutterButton.visibility = if (captureButtonStyle == Screen.CameraScreen.ManualCapture.Hidden) View.GONE else View.VISIBLE
    shutterButton.isEnabled = captureButtonStyle == Screen.CameraScreen.ManualCapture.Enabled
    spinner.visibility = if (showOnlySpinner) View.VISIBLE else View.GONE
    listOf(titleView, messageView, hintView, disclaimerView, shutterButton, flashButton).forEach {
      // Spinner or logo mode hides the texts, shutter and flash. Otherwise they are shown again,
      // except the shutter, whose visibility was already set from the capture button state and
      // must not be overridden.
      if (showOnlyLogo || showOnlySpinner) it.visibility = View.GONE else if (it !== shutterButton) it.visibility = View.VISIBLE
    }
    // A null navigation state keeps back and close visible. Only an explicit false hides them.
    backButton.visibility = if (navigationState?.canGoBack == false) View.GONE else View.VISIBLE
    closeButton.visibility = if (navigationState?.canCancel == false) View.GONE else View.VISIBLE
    // The listeners are replaced on every bind, so clicks always reach the callbacks of the latest
    // rendering.
    backButton.setOnClickListener { onBack() }
    closeButton.setOnClickListener { onClose() }
    flashButton.setOnClickListener { onFlashButtonClicked(flashButton.isChecked) }
    shutterButton.setOnClickListener { onShutterButtonClicked() }
    pointOfInterestView.setOnClickListener { onPreviewViewClicked() }
    // Sizes the frame at once for a bind that comes after the root has its width. While the width
    // is still 0, the height comes out 0.
    sizeFrame()
  }
}
