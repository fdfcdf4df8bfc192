/*
 * Full-screen activity, built entirely in code, that asks the user for a QR code value and returns
 * it to the caller as the activity result. onCreate reads the prompt, builds the views, then
 * either enters the scanner state or requests the camera permission, and the permission callback
 * leads to the same place or cancels. The manual entry dialog feeds onScanResult, which returns
 * RESULT_OK with the text under EXTRA_RESULT_TEXT. The Cancel button, the up arrow, the back key
 * and a denied permission all go through cancelScan, which returns RESULT_CANCELED.
 */
package com.elnotec.ranger.ui.component.qrcapture

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class QRCaptureActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "QRCaptureActivity"
        /**
         * Public keys and codes for callers that launch this activity and read its result.
         * CAMERA_PERMISSION_REQUEST stays private because only onRequestPermissionsResult matches
         * it.
         */
        const val QR_SCANNER_REQUEST_CODE = 2001
        const val EXTRA_PROMPT = "prompt"
        const val EXTRA_RESULT_TEXT = "result_text"
        const val EXTRA_RESULT_CODE = "result_code"
        private const val CAMERA_PERMISSION_REQUEST = 100
    }

    private lateinit var cameraPreviewContainer: FrameLayout
    private lateinit var instructionText: TextView
    private lateinit var cancelButton: Button
    /**
     * Replaced in onCreate by the EXTRA_PROMPT extra when one is present; a missing extra keeps
     * this same default.
     */
    private var prompt = "Scan QR Code"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get prompt from intent
        prompt = intent.getStringExtra(EXTRA_PROMPT) ?: "Scan QR Code"

        // Create UI programmatically
        setupUI()

        // Setup toolbar
        supportActionBar?.apply {
            // When the theme provides no action bar this whole block is skipped and no up arrow is
            // shown.
            title = "QR Scanner"
            setDisplayHomeAsUpEnabled(true)
        }

        // Check camera permission
        if (hasCameraPermission()) {
            // startScanner writes instructionText, a lateinit field, so it can only run after
            // setupUI has assigned it above.
            startScanner()
        } else {
            requestCameraPermission()
        }
    }

    /**
     * Builds a vertical layout with the preview area on top, the prompt text below it, then a row
     * of Cancel and Enter Manually buttons, and installs it with setContentView.
     */
    private fun setupUI() {
        val context = this

        // Main container
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.BLACK)
        }

        // QR Code camera preview area
        cameraPreviewContainer = FrameLayout(context).apply {
            setBackgroundColor(Color.DKGRAY)
            // Height 0 with weight 1 makes the preview area take all vertical space left after the
            // wrap-content instruction text and button row.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }

        // Center QR code placeholder
        val qrCodeView = View(context).apply {
            setBackgroundResource(android.R.drawable.ic_menu_camera)
            layoutParams = FrameLayout.LayoutParams(
                resources.displayMetrics.widthPixels * 2 / 3,
                resources.displayMetrics.widthPixels * 2 / 3
            ).apply {
                gravity = android.view.Gravity.CENTER
            }
        }

        // Instructions text
        instructionText = TextView(context).apply {
            text = prompt
            textSize = 16f
            setTextColor(Color.WHITE)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setPadding(20, 30, 20, 30)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Info text about camera
        val infoText = TextView(context).apply {
            text = "Scanner Ready\n\n" +
                "To complete integration, add one of:\n\n" +
                "1. ZXing: com.journeyapps:zxing-android-embedded\n" +
                "2. ML Kit: com.google.mlkit:barcode-scanning\n\n" +
                "Point camera at QR code to scan"
            textSize = 14f
            setTextColor(Color.LTGRAY)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setPadding(40, 40, 40, 40)
        }

        cameraPreviewContainer.addView(infoText, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = android.view.Gravity.CENTER
        })

        // Button container
        val buttonContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(20, 20, 20, 40)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Cancel button
        cancelButton = Button(context).apply {
            text = "Cancel"
            // Both buttons use width 0 and weight 1, so they split the row equally, each less its
            // 10-pixel side margins.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(10, 0, 10, 0)
            }
            setOnClickListener {
                cancelScan()
            }
        }

        // Manual entry button
        val manualButton = Button(context).apply {
            text = "Enter Manually"
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(10, 0, 10, 0)
            }
            setOnClickListener {
                showManualInputDialog()
            }
        }

        buttonContainer.addView(cancelButton)
        buttonContainer.addView(manualButton)

        // Add all sections to container
        container.addView(cameraPreviewContainer)
        container.addView(instructionText)
        container.addView(buttonContainer)

        setContentView(container)
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            CAMERA_PERMISSION_REQUEST
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial,
            // so the activity shows the toast and closes with RESULT_CANCELED.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Camera permission granted")
                startScanner()
            } else {
                Log.w(TAG, "Camera permission denied")
                Toast.makeText(this, "Camera permission is required for scanning", Toast.LENGTH_LONG).show()
                cancelScan()
            }
        }
    }

    /**
     * Sets the instruction text to the prompt followed by a camera-ready line; the preview area
     * keeps its info text.
     */
    private fun startScanner() {
        Log.d(TAG, "Starting scanner with prompt: $prompt")
        instructionText.text = "$prompt\n\nCamera ready - awaiting scanner integration"
    }

    /**
     * Only a non-empty result ends the activity with RESULT_OK; an empty one is logged and the
     * screen stays open. The manual dialog already trims and rejects empty input before calling
     * this.
     */
    private fun onScanResult(result: String) {
        Log.d(TAG, "Scan result: $result")
        if (result.isNotEmpty()) {
            // Return result to caller
            val returnIntent = Intent().apply {
                putExtra(EXTRA_RESULT_TEXT, result)
            }
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        } else {
            Log.w(TAG, "Empty scan result")
        }
    }

    private fun cancelScan() {
        Log.d(TAG, "Scan cancelled")
        // RESULT_CANCELED is sent without a data intent, so callers get no EXTRA_RESULT_TEXT.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun showManualInputDialog() {
        val context = this
        val editText = EditText(context).apply {
            hint = "Enter code manually"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            setPadding(40, 20, 40, 20)
        }

        // Input is trimmed, so "  AB12 " returns "AB12", while whitespace-only input shows a toast
        // instead of a result. The dialog closes after either OK outcome.
        AlertDialog.Builder(context)
            .setTitle("Manual Entry")
            .setMessage("Enter the code manually:")
            .setView(editText)
            .setPositiveButton("OK") { _, _ ->
                val text = editText.text.toString().trim()
                if (text.isNotEmpty()) {
                    onScanResult(text)
                } else {
                    Toast.makeText(this, "Please enter a valid code", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate arrives as android.R.id.home and cancels the same way
        // as the Cancel button.
        if (item.itemId == android.R.id.home) {
            cancelScan()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back does not call the superclass; it always finishes through cancelScan, so the caller
        // gets RESULT_CANCELED.
        cancelScan()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
