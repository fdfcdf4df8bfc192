/*
 * Builds the camera screen's view and ties one camera, one ID feed and one runner to it for the
 * view's lifetime. The camera's frames go to the feed, the runner shows each new rendering on the
 * views, and leaving the window closes the camera. The opt-in covers the experimental workflow UI
 * API used here.
 */
@file:OptIn(com.squareup.workflow1.ui.WorkflowUiExperimentalApi::class)

package com.jalrador.sdk2.inquiry.governmentid.cameraScreen

import android.view.View
import com.jalrador.sdk2.camera.DeviceCameraController
import com.jalrador.sdk2.camera.GovernmentIdFeed
import com.jalrador.sdk2.inquiry.governmentid.Screen
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLogger
import com.squareup.workflow1.ui.BuilderViewFactory
import com.squareup.workflow1.ui.ViewFactory
import com.squareup.workflow1.ui.bindShowRendering

/**
 * The camera screen's view: the capture views over the device camera's preview, each rendering
 * shown by a [CameraScreenRunner]. The camera is closed when the view leaves the window.
 */
internal fun cameraScreenViewFactory(trackingEventsLogger: TrackingEventsLogger): ViewFactory<Screen.CameraScreen> =
  BuilderViewFactory(Screen.CameraScreen::class) { initialRendering, initialViewEnvironment, context, _ ->
    val camera = DeviceCameraController(context)
    val feed = GovernmentIdFeed()
    // The feed receives every preview frame, and autoCapture waits on it for an accepted frame
    // before taking the photo.
    camera.onFrame = feed::onFrame
    val views = GovIdCaptureViewController(context, camera.previewView)
    val runner = CameraScreenRunner(context, views, camera, feed, trackingEventsLogger)
    views.root.apply {
      bindShowRendering(initialRendering, initialViewEnvironment, runner::showRendering)
      addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit
        // Only detaching closes the camera. Nothing in this listener reopens it when the view is
        // attached again.
        override fun onViewDetachedFromWindow(view: View) = camera.close()
      })
    }
  }
