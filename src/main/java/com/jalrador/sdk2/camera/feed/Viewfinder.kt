/*
 * Computes the viewfinder rectangle by subtracting the preview's window position from the overlay
 * view's, which gives the overlay's bounds relative to the preview's top-left corner.
 */
package com.jalrador.sdk2.camera.feed

import android.graphics.Rect
import android.view.View
import com.jalrador.sdk2.camera.CameraController
import com.jalrador.sdk2.camera.GovernmentIdFeed

/** Records where [pointOfInterestView] lies on the camera preview, in preview coordinates. */
fun updateViewfinderRect(feed: GovernmentIdFeed, cameraController: CameraController, pointOfInterestView: View) {
  val preview = IntArray(2).also { cameraController.previewView.getLocationInWindow(it) }
  val poi = IntArray(2).also { pointOfInterestView.getLocationInWindow(it) }
  // Example: preview at (0, 200) and a 300×180 view at (40, 500) give Rect(40, 300, 340, 480).
  val left = poi[0] - preview[0]
  val top = poi[1] - preview[1]
  feed.viewfinderRect = Rect(left, top, left + pointOfInterestView.width, top + pointOfInterestView.height)
}
