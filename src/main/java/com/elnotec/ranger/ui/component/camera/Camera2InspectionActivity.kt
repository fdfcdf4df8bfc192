/*
 * Runs the Camera2 preview along with the TextureView's lifecycle. The surface-available callback
 * and onResume both call openCamera, and its asynchronous StateCallback stores the device and
 * starts a repeating preview request on the texture's surface. onPause and surface destruction
 * call closeCamera, which clears both fields. A non-null cameraDevice is what stops a second open.
 * Capture reads the bitmap the view is showing rather than taking a still through the camera.
 */
package com.elnotec.ranger.ui.component.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.elnotec.ranger.databinding.ActivityCamera2InspectionBinding
import java.io.File
import java.io.FileOutputStream

/**
 * Inspection camera opened by CiceroneActivity for photo uploads.
 *
 * Shows the back camera's Camera2 preview on texture_view. capture_button saves the previewed frame
 * as a JPEG under Pictures/Cicerone and returns RESULT_OK with its `<app id>.provider` content URI as
 * the result's data; cancel_button returns RESULT_CANCELED.
 */
class Camera2InspectionActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCamera2InspectionBinding
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Camera and session callbacks are posted here, so they run on the main thread with the
     * lifecycle methods that read and clear the same fields.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCamera2InspectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.cancelButton.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        binding.captureButton.setOnClickListener { capturePhoto() }
        // On first creation the surface is not ready at onResume, so the camera is opened from
        // this callback instead.
        binding.textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = openCamera()
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                closeCamera()
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // camera is closed.
                return true
            }
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
    }

    override fun onResume() {
        super.onResume()
        // After a pause the surface usually still exists and no available callback fires again, so
        // the camera is reopened here; on first start isAvailable is false and the listener opens
        // it.
        if (binding.textureView.isAvailable) openCamera()
    }

    override fun onPause() {
        // Closed before super so the camera is released for the whole paused period.
        closeCamera()
        super.onPause()
    }

    /**
     * Opens the first back camera (or the first camera) once the preview surface exists. Without the
     * camera permission, which CiceroneActivity asks for, there is no preview.
     */
    private fun openCamera() {
        // Both onResume and the surface callback can call this, so an already stored device ends
        // it; without the permission, openCamera would throw.
        if (cameraDevice != null ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        ) return
        try {
            val manager = getSystemService(CameraManager::class.java)
            // Example: with ids "0" (back) and "1" (front), "0" is chosen; with only a front
            // camera the first id is used; with no camera at all the method returns.
            val cameraId = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: manager.cameraIdList.firstOrNull() ?: return
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // Opening is asynchronous; if the activity paused meanwhile, closeCamera
                    // already ran while cameraDevice was null, so this late device is closed here
                    // instead of being kept.
                    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        camera.close()
                        return
                    }
                    cameraDevice = camera
                    startPreview(camera)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    cameraDevice = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e(TAG, "Camera error $error")
                    camera.close()
                    cameraDevice = null
                }
            }, mainHandler)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open camera", e)
        }
    }

    private fun startPreview(camera: CameraDevice) {
        try {
            // The same surface is both the session's only output and the request's target, which a
            // capture request needs.
            val surface = Surface(binding.textureView.surfaceTexture)
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(surface) }
            @Suppress("DEPRECATION")
            camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    // Null callback and handler: per-frame capture results are not observed.
                    session.setRepeatingRequest(request.build(), null, null)
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Log.e(TAG, "Preview session could not be configured")
                }
            }, mainHandler)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start preview", e)
        }
    }

    private fun closeCamera() {
        // The session is closed before the device that owns it.
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
    }

    /**
     * Saves the frame shown on texture_view as a JPEG and returns its content URI. With no frame yet
     * the screen stays open.
     */
    private fun capturePhoto() {
        // getBitmap copies the frame currently shown, at the view's size, so the photo's
        // resolution follows the view, not the sensor.
        val frame = binding.textureView.bitmap
        // Null until the first preview frame has been drawn.
        if (frame == null) {
            Toast.makeText(this, "Camera not ready", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // App-specific external storage, which needs no storage permission.
            val dir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Cicerone")
            if (!dir.exists()) dir.mkdirs()
            // Named by the current time in milliseconds.
            val photoFile = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
            FileOutputStream(photoFile).use { frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            // The authority must match a FileProvider declared with the package name plus
            // ".provider" that covers this directory; otherwise getUriForFile throws and the catch
            // keeps the screen open.
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", photoFile)
            // The read grant lets the caller open the content URI without file access of its own.
            setResult(RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            finish()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save photo", e)
            Toast.makeText(this, "Failed to save photo", Toast.LENGTH_SHORT).show()
        } finally {
            // Runs on success and failure alike; the file no longer needs the bitmap once compress
            // has returned.
            frame.recycle()
        }
    }

    companion object {
        private const val TAG = "Camera2Inspection"
        private const val JPEG_QUALITY = 90
    }
}
