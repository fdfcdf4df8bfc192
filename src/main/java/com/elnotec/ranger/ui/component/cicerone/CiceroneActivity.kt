/*
 * Hosts web pages in a WebView and connects them to native features such as camera, file picking,
 * location, phone calls and map apps. Intent extras supply the start URL, a type that picks the
 * dismiss URL and the landscape rule, two base URLs and an access token. The token is written as a
 * cookie for both base URLs before the first load and pushed into page JavaScript after each page
 * finishes. A main-thread Handler reposts a runnable every five minutes; it reads a session token
 * on one background thread and, when the token has changed, writes it to the cookies and the page
 * on the UI thread. Navigations pass through shouldOverrideUrlLoading, which can rotate to
 * landscape, ask for camera permission, finish with a result, dial, or hand off to a map app,
 * while file inputs are served through the upload callback fields, each of which must be answered
 * and then cleared.
 */
package com.elnotec.ranger.ui.component.cicerone

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.elnotec.ranger.R
import com.elnotec.ranger.bridge.RangerLaunchModule
import com.elnotec.ranger.bridge.RangerOneSession
import com.elnotec.ranger.ui.component.appSwitcher.AppSwitcherHelper
import com.elnotec.ranger.ui.component.camera.Camera2InspectionActivity
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Cicerone Activity hosting H5 pages in a WebView.
 *
 * Provides:
 * 1. Access token cookies for the configured Tesla base URLs
 * 2. App Switcher integration when a React Native context is available
 * 3. Configuration via intent extras (ciceroneType, base URLs, accessToken)
 * 4. A JS bridge (window.Android) and periodic token refresh injected into the page
 */
class CiceroneActivity : AppCompatActivity() {
    /**
     * Assigned in initViewBinding during onCreate; onResume, onPause and injectTokenIntoWebView
     * check isInitialized before touching it.
     */
    private lateinit var webView: WebView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    /**
     * Stays null when no React Native context exists at onCreate time; onDestroy drops it.
     */
    private var appSwitcherHelper: AppSwitcherHelper? = null
    /**
     * Built on first need and then reused for the life of the activity; only the isShowing check
     * in showExplanationDialog stops a second show while it is open.
     */
    private var rationaleDialog: AlertDialog? = null // Store reference to prevent duplicate dialogs
    /**
     * Starts from the "accessToken" extra and is replaced on the UI thread by the periodic
     * refresh. Null or empty skips the cookie step, the JS bridge and token injection.
     */
    private var accessToken: String? = null

    // 定时刷新 token 的组件
    private val tokenRefreshHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so session reads run one at a time and off the main thread; onDestroy shuts
     * it down.
     */
    private val tokenRefreshExecutor = Executors.newSingleThreadExecutor()
    /**
     * 5 * 60 * 1000 = 300000 ms between refresh attempts.
     */
    private val TOKEN_REFRESH_INTERVAL_MS = 5 * 60 * 1000L // 5分钟

    // 定时刷新任务
    private val tokenRefreshRunnable = object : Runnable {
        // The refresh starts before the runnable reposts itself, so the chain continues each
        // interval whether or not the background read succeeds. Only removeCallbacks in onDestroy
        // stops it. The first run comes one full interval after onCreate because onCreate also
        // uses postDelayed.
        override fun run() {
            refreshTokenFromSessionAsync()
            tokenRefreshHandler.postDelayed(this, TOKEN_REFRESH_INTERVAL_MS)
        }
    }

    // Configuration
    private var ciceroneType: CiceroneType = CiceroneType.INSPECTION
    /**
     * Default used only until setupConfiguration runs, which applies the same fallback. It is a
     * cookie target and the dismiss URL for every type except DAMAGE_REPORT.
     */
    private var teslaBaseUrl: String = "https://ixvivik.com"
    private var scaServiceBaseUrl: String = "https://serviceapp.ixvivik.com"

    /**
     * Parsed from the "ciceroneType" extra by exact, case-sensitive name. It selects the dismiss
     * URL and whether landscape segments apply.
     */
    private enum class CiceroneType {
        DAMAGE_REPORT,
        INSPECTION,
        LOGISTIC_DAMAGES,
        VRI_CONCERNS
    }

    /**
     * Camera permission launcher shared by onCreate and the inspection paths. A denial opens the
     * settings dialog; a grant triggers nothing further, so an upload that stopped for the prompt
     * has to be started again by the page.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            showExplanationDialog()
        }
    }

    /**
     * Holds the number while CALL_PHONE is requested. The result callback clears it whether or not
     * permission was granted, so a later grant cannot dial an old number.
     */
    private var pendingPhoneNumber: String? = null
    private val requestPhonePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Dials only after a grant and only for a non-empty number; a bare "tel:" URL yields
            // "" and is dropped here.
            pendingPhoneNumber?.let { phoneNumber ->
                if (phoneNumber.isNotEmpty()) {
                    makePhoneCall(phoneNumber)
                }
            }
        }
        pendingPhoneNumber = null
    }

    /**
     * Recomputed on every read, so it reflects permission changes made in system settings while
     * the activity was paused.
     */
    private val hasCameraPermission: Boolean
        get() = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * When the system says a rationale is due, the settings dialog replaces the system prompt.
     * When permission is already held, nothing happens.
     */
    private fun requestCameraPermissionForInspection() {
        if (!hasCameraPermission) {
            val shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
            if (shouldShowRationale) {
                showExplanationDialog()
            } else {
                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * Explains why the camera is needed and offers the app settings page, where the user can grant
     * the permission by hand.
     */
    private fun showExplanationDialog() {
        if (rationaleDialog == null) {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(getString(R.string.warning))
            alertDialogBuilder.setMessage(getString(R.string.alertMessage_request_camera_permission))
            // Opens this package's details screen in system settings; if starting it fails, the
            // failure is only logged.
            alertDialogBuilder.setPositiveButton(getString(R.string.confirm)) { _, _ ->
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to open app settings", e)
                }
            }
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.cancel()
            }

            rationaleDialog = alertDialogBuilder.create()
        }

        // getButton returns the buttons only after the dialog has been shown, so the colors are
        // applied after show(); the ?. skips a missing button.
        rationaleDialog?.let { dialog ->
            if (!dialog.isShowing) {
                dialog.show()

                // Set button colors
                arrayOf(
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE),
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                ).forEach { button ->
                    button?.setTextColor(ContextCompat.getColor(this, R.color.tesla_accent))
                }
            }
        }
    }

    /**
     * The up arrow finishes without calling setResult, so the caller receives the default
     * RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * initViewBinding reads the configuration, prepares the WebView and starts the first load
     * before the App Switcher setup and the camera prompt run. The camera is requested up front
     * for every type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize view binding
        initViewBinding()
        setupAppSwitcherIntegration()

        if (!hasCameraPermission) {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }

        // 启动定时刷新 token
        tokenRefreshHandler.postDelayed(tokenRefreshRunnable, TOKEN_REFRESH_INTERVAL_MS)
    }

    /**
     * webView.onResume undoes the pause applied in onPause.
     */
    override fun onResume() {
        super.onResume()
        // Ensure WebView follows activity resume to unpause JS timers/geolocation
        if (::webView.isInitialized) {
            webView.onResume()
        }
        // Force cookies to flush so subsequent H5 fetch calls include credentials reliably
        try {
            CookieManager.getInstance().flush()
        } catch (e: Exception) {
            Log.e(TAG, "Error flushing cookies", e)
        }
    }

    /**
     * The WebView is paused before super.onPause, which stops its timers and location updates
     * while the activity is hidden.
     */
    override fun onPause() {
        if (::webView.isInitialized) {
            webView.onPause()
        }
        super.onPause()
    }

    // specific landscape urls
    private val landscapeUrls: Array<String>?
        get() {
            // Only INSPECTION defines a segment. shouldOverrideUrlLoading matches it as a
            // substring, so any URL that contains "inspection/intake" triggers landscape.
            return when (ciceroneType) {
                CiceroneType.INSPECTION -> arrayOf("inspection/intake")
                else -> null // Other types don't have specific landscape URLs
            }
        }

    /**
     * On a switch to landscape, hides the status bar with the legacy fullscreen flag and reloads
     * intakeUrl, which shouldOverrideUrlLoading captured. An empty intakeUrl means no landscape
     * page has been seen yet, so nothing is reloaded. A switch back to portrait leaves the flag as
     * it is.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Hide the status bar when switching to landscape
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            // Prevent loadUrl if intake not initialized
            if (intakeUrl.length > 0) {
                webView.loadUrl(intakeUrl)
            }
        }
    }

    // Inspection
    private val inspectionFirstPageUrlSegment: String = "/inspection?" // inspection first page
    /**
     * Written only when a landscape segment matches; it stays "" until then, which
     * onConfigurationChanged uses as its guard.
     */
    private var intakeUrl: String = "" // inspection web page with damage editor mode, need web page landscape

    // Image/Camera related
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Multi-file callback handed over by onShowFileChooser. Each path that finishes an upload
     * gives it one onReceiveValue and then sets it to null.
     */
    private var mUploadMessages: ValueCallback<Array<Uri>>? = null
    /**
     * Set by openSystemCamera to a FileProvider URI. The camera result falls back to it when the
     * returned intent carries no data URI.
     */
    private var mCapturedMediaURI: Uri? = null
    private var mAcceptType: String = "" // Default to image when string is empty/unspecified
    /**
     * Tells the bottom sheet's dismiss listener whether the dismissal came from choosing an
     * option. The listener resets it after each option-driven dismiss.
     */
    private var uploadOptionClicked: Boolean = false

    /**
     * Get dismiss URL based on cicerone type
     */
    private fun getDismissUrl(): String? {
        // Every branch returns a base URL. The caller tests with contains, so any navigation whose
        // URL includes the base URL string, including deeper paths, ends the activity with a
        // submit result.
        return when (ciceroneType) {
            CiceroneType.DAMAGE_REPORT -> scaServiceBaseUrl
            CiceroneType.INSPECTION -> teslaBaseUrl
            CiceroneType.LOGISTIC_DAMAGES -> teslaBaseUrl
            CiceroneType.VRI_CONCERNS -> teslaBaseUrl
        }
    }

    /**
     * Check if URL host is a trusted Tesla domain
     */
    private fun isTrustedDomain(url: String?): Boolean {
        // Null, empty or unparseable input gives false. Otherwise only the parsed host is passed
        // to RangerLaunchModule.isTrustedDomain. This check decides media permission grants,
        // geolocation, the JS bridge and token injection.
        if (url.isNullOrEmpty()) return false
        return try {
            RangerLaunchModule.isTrustedDomain(Uri.parse(url).host)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Results from the file or album chooser, handled as non-camera so that clipData and
     * dataString are parsed.
     */
    private val imageResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleActivityResult(result.resultCode, result.data, false)
    }

    /**
     * Receives results from both the in-app camera and the system camera fallback; the camera
     * branch prefers the returned data URI and falls back to mCapturedMediaURI.
     */
    private val cameraResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleActivityResult(result.resultCode, result.data, true)
    }

    // Location permissions
    private var pendingGeolocationOrigin: String? = null
    /**
     * Saved while the system location prompt is open, then answered and cleared by
     * locationPermissionLauncher.
     */
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        val coarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
        // Either location grant is enough; for example, coarse only gives allowed = true. retain =
        // false makes the WebView ask again on the next request from the origin.
        val allowed = fineLocationGranted || coarseLocationGranted
        pendingGeolocationCallback?.invoke(pendingGeolocationOrigin, allowed, false)
        pendingGeolocationOrigin = null
        pendingGeolocationCallback = null
    }

    // Trusted Tesla domains: the ones RangerLaunchModule opens pages on
    private val trustedDomains = RangerLaunchModule.TRUSTED_DOMAINS

    // 添加一个方法来获取 ReactApplicationContext
    private fun getReactApplicationContext(): ReactApplicationContext? {
        // Returns null when the application is not a ReactApplication (the cast throws and is
        // caught), when context creation has not begun, or when it has begun but no current
        // ReactApplicationContext exists yet.
        return try {
            val app = application as ReactApplication
            val reactInstanceManager = app.reactNativeHost.reactInstanceManager
            if (reactInstanceManager.hasStartedCreatingInitialContext()) {
                val currentReactContext = reactInstanceManager.currentReactContext
                if (currentReactContext is ReactApplicationContext) {
                    currentReactContext
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error getting ReactApplicationContext: ${e.message}")
            null
        }
    }

    /**
     * Order matters: setupConfiguration must run before setupWebView because the cookie step reads
     * accessToken and the base URLs, and the cookies must be set before loadUrl so the first
     * request carries the token.
     */
    private fun initViewBinding() {
        setContentView(R.layout.cicerone_activity)

        // Initialize views
        webView = findViewById(R.id.web_view)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        progressBar = findViewById(R.id.progress_bar)

        // Setup swipe refresh
        swipeRefreshLayout.setOnRefreshListener {
            // The refresh spinner is stopped in onPageFinished or onReceivedError.
            webView.reload()
        }

        // Update toolbar title
        supportActionBar?.apply {
            // The title is the same for every ciceroneType.
            title = getString(R.string.appointment_title_inspection)
            setDisplayHomeAsUpEnabled(true)
        }

        // Setup configuration
        setupConfiguration()

        // Setup WebView
        setupWebView()

        // Load initial URL
        val url = intent.extras?.getString("url")
        // A missing "url" extra leaves the WebView blank; the case is only logged.
        if (url != null) {
            webView.loadUrl(url)
        } else {
            Log.w(TAG, "No URL provided to CiceroneActivity")
        }
    }

    /**
     * Read configuration from intent extras
     */
    private fun setupConfiguration() {
        // Parse Cicerone type
        val ciceroneTypeString = intent.getStringExtra("ciceroneType")
        // Matching is exact, so a lowercase value such as "damage_report" falls through to
        // INSPECTION, the same as a missing extra.
        ciceroneType = when (ciceroneTypeString) {
            "DAMAGE_REPORT" -> CiceroneType.DAMAGE_REPORT
            "INSPECTION" -> CiceroneType.INSPECTION
            "LOGISTIC_DAMAGES" -> CiceroneType.LOGISTIC_DAMAGES
            "VRI_CONCERNS" -> CiceroneType.VRI_CONCERNS
            else -> CiceroneType.INSPECTION
        }


        // Get base URLs
        teslaBaseUrl = intent.getStringExtra("teslaBaseUrl") ?: "https://ixvivik.com"
        // The fallbacks are the same values the fields start with.
        scaServiceBaseUrl = intent.getStringExtra("scaServiceBaseUrl") ?: "https://serviceapp.ixvivik.com"

        // Get accessToken from intent
        accessToken = intent.getStringExtra("accessToken")
    }

    /**
     * Setup App Switcher integration
     */
    private fun setupAppSwitcherIntegration() {
        // Helper creation needs a live React context; any failure is logged, and the activity runs
        // on without the App Switcher.
        try {
            val reactContext = getReactApplicationContext()
            if (reactContext != null) {
                appSwitcherHelper = AppSwitcherHelper(reactContext)
            } else {
                Log.w(TAG, "React Native context not available, App Switcher disabled")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to setup App Switcher integration", e)
        }
    }

    /**
     * Setup cookie manager and set the access token cookie for the base URLs
     */
    private fun setupCookieManager() {
        // Third-party cookies are enabled for this WebView only. The token cookie is written only
        // when a token was supplied.
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(webView, true)

            // Inject accessToken into cookies
            if (!accessToken.isNullOrEmpty()) {
                val domains = arrayOf(teslaBaseUrl, scaServiceBaseUrl)
                domains.forEach { baseUrl ->
                    try {
                        val secureUrl = baseUrl.replace("http://", "https://")
                        // URL-encoding keeps characters such as ';' or '=' in the token from
                        // splitting the cookie; "a=b" becomes "a%3Db".
                        val encodedToken = URLEncoder.encode(accessToken, "UTF-8")
                        // HttpOnly keeps the value out of document.cookie, so page scripts get the
                        // token through the injected bridge rather than the cookie.
                        val cookieString = "access_token=$encodedToken; Path=/; Secure; HttpOnly"
                        cookieManager.setCookie(secureUrl, cookieString)
                    } catch (e: Exception) {
                        // Silent error handling for individual domain
                    }
                }
                // Persists the cookies before the first load is issued in initViewBinding.
                cookieManager.flush()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to setup cookie manager", e)
        }
    }

    /**
     * Setup WebView settings and clients
     */
    private fun setupWebView() {
        // Setup CookieManager first (critical for Tesla API calls)
        setupCookieManager()

        // JavaScript and DOM storage are needed by the bridge and token scripts injected after
        // each page load.
        val settings = webView.settings
        settings.apply {
            // Basic settings
            loadWithOverviewMode = true
            setDomStorageEnabled(true)
            javaScriptEnabled = true
            displayZoomControls = false
            // Lets page media start without a tap.
            mediaPlaybackRequiresUserGesture = false

            // Location and geolocation support
            setGeolocationEnabled(true)
            setSupportMultipleWindows(false)

            // Security and compatibility
            setAllowFileAccess(false)
            setAllowContentAccess(false)
            setDatabaseEnabled(true)
            // Appends a marker to the default agent, so servers see the normal WebView agent plus
            // this suffix.
            userAgentString += " TeslaOne-Ranger-Cicerone"

            // Block mixed (HTTP on HTTPS) content
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // Scrollbars are drawn over the content instead of taking layout space.
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        webView.webChromeClient = object : WebChromeClient() {
            // For a trusted origin, every requested resource is granted with no further prompt.
            // Untrusted or missing origins are denied.
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                // Only grant media permissions to trusted domains
                val origin = request.origin?.toString()
                if (!isTrustedDomain(origin)) {
                    Log.w(TAG, "onPermissionRequest: Denied permission request from untrusted domain: $origin")
                    request.deny()
                    return
                }
                request.grant(request.resources)
            }

            // An untrusted origin is refused at once. For a trusted origin, the answer depends on
            // whether the app already holds a location permission.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Security: Only allow geolocation for trusted domains
                if (!isTrustedDomain(origin)) {
                    Log.w(TAG, "onGeolocationPermissionsShowPrompt: Denied geolocation request from untrusted domain: $origin")
                    callback?.invoke(origin, false, false)
                    return
                }

                val hasFine = ContextCompat.checkSelfPermission(
                    this@CiceroneActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                val hasCoarse = ContextCompat.checkSelfPermission(
                    this@CiceroneActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

                // With neither permission, the origin and callback are parked and the system
                // prompt is shown; the launcher answers later. Otherwise access is allowed at
                // once, with retain = false.
                if (!hasFine && !hasCoarse) {
                    pendingGeolocationOrigin = origin
                    pendingGeolocationCallback = callback
                    locationPermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                } else {
                    callback?.invoke(origin, true, false)
                }
            }

            // The bar shows while loading and hides at 100; onPageStarted and onPageFinished also
            // set it.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                } else {
                    progressBar.visibility = View.GONE
                }
            }

            // File upload support
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A request still waiting for an answer gets null before the new callback is
                // stored, so no earlier callback is left pending.
                mUploadMessages?.onReceiveValue(null)
                mUploadMessages = filePathCallback

                // Determine MIME type from params if provided
                val acceptTypes = fileChooserParams?.acceptTypes
                mAcceptType = if (fileChooserParams != null && acceptTypes != null)
                    (acceptTypes[0] ?: "*/*") else "*/*"

                try {
                    val url = this@CiceroneActivity.webView.url
                    // Matches any URL containing "/inspection", which is broader than the
                    // entry-page segment used for navigation.
                    val isInspectionPage = url?.contains("/inspection") == true
                    val isStringAccept = mAcceptType == "image/*"

                    // Path one asks for camera permission and opens nothing when it is missing.
                    // Path two answers the callback with null through handleMissingPermissions.
                    // Path three needs no runtime permission.
                    if (isInspectionPage && isStringAccept) {
                        // ① Inspection page, accept type equals "image/*": open camera directly
                        if (!hasCameraPermission) {
                            requestCameraPermissionForInspection()
                            return false
                        }
                        openCamera()
                    } else if (isStringAccept) {
                        // ② Other pages and accept type equals "image/*": show bottom sheet (take photo or choose from album)
                        if (!hasRequiredPermissions()) {
                            handleMissingPermissions(filePathCallback)
                            return false
                        }
                        openUploadOptionSheet()
                    } else {
                        // ③ Any other accept type: go directly to system file manager
                        openMediaChooser()
                    }
                    // true tells the WebView that the stored callback will be answered later,
                    // either by an activity result or by the sheet's dismiss listener.
                    return true
                } catch (e: Exception) {
                    Log.e(TAG, "Error in file chooser", e)
                    filePathCallback?.onReceiveValue(null)
                    return false
                }
            }

            // Returning true marks every console message as handled, so none of them reach logcat.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            /**
             * URL handling for dismiss detection and special navigation
             */
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                try {
                    // handle landscape URLs
                    landscapeUrls?.let { urls ->
                        for (landscapeUrl in urls) {
                            if (url?.contains(landscapeUrl) == true) {
                                // The URL is kept for reload in onConfigurationChanged. Returning
                                // false lets the load go on while the rotation is applied.
                                intakeUrl = url ?: ""
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                                return false
                            }
                        }
                    }

                    // inspection to camera page
                    if (url?.contains(inspectionFirstPageUrlSegment) == true) {
                        // The permission request does not hold up navigation; the entry page loads
                        // either way.
                        if (!hasCameraPermission) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                showExplanationDialog()
                            } else {
                                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        }
                        return false
                    }

                    // Check for inspection completion first (highest priority)
                    if (isInspectionCompletionUrl(url)) {
                        // Completion is checked before the dismiss URL; both produce the same
                        // result intent, but completion also logs.
                        Log.d(TAG, "Inspection completed, returning to work order: $url")
                        val intent = Intent().apply {
                            putExtra(CICERONE_PAGE_SUBMIT, true)
                        }
                        // The caller receives RESULT_OK with CICERONE_PAGE_SUBMIT = true, and the
                        // activity finishes without loading the URL.
                        setResult(RESULT_OK, intent)
                        finish()
                        return true
                    }

                    // Dismiss when the URL contains the dismiss URL for this type
                    getDismissUrl()?.let { dismissUrl ->
                        if (url?.contains(dismissUrl) == true) {
                            val intent = Intent().apply {
                                putExtra(CICERONE_PAGE_SUBMIT, true)
                            }
                            setResult(RESULT_OK, intent)
                            finish()
                            return true
                        }
                    }

                    // Phone number handling for tel: protocol
                    if (url?.startsWith("tel:") == true) {
                        // Dropping the four characters of "tel:" turns "tel:5551234" into
                        // "5551234"; any percent-encoding stays as it is.
                        val phoneNumber = url.substring(4)

                        val hasPermission = ContextCompat.checkSelfPermission(
                            this@CiceroneActivity,
                            Manifest.permission.CALL_PHONE
                        ) == PackageManager.PERMISSION_GRANTED

                        // ACTION_CALL needs CALL_PHONE. Without it, the number is parked and
                        // requested; requestPhonePermissionLauncher dials after a grant.
                        if (hasPermission) {
                            makePhoneCall(phoneNumber)
                        } else {
                            pendingPhoneNumber = phoneNumber
                            requestPhonePermissionLauncher.launch(Manifest.permission.CALL_PHONE)
                        }
                        return true
                    }

                    // Map navigation handling
                    if (url?.startsWith("geo:") == true ||
                        url?.startsWith("waze:") == true ||
                        url?.startsWith("google.navigation:") == true ||
                        url?.contains("maps.google.com") == true ||
                        url?.contains("maps.app.goo.gl") == true ||
                        url?.contains("goo.gl/maps") == true ||
                        url?.contains("maps.apple.com") == true) {

                        // The !! cannot fail here, because one of the null-safe conditions above
                        // must have held for url.
                        handleMapNavigation(url!!)
                        return true
                    }

                    // Every other URL, including plain web links, loads inside the WebView.
                    return false
                } catch (e: Exception) {
                    Log.e(TAG, "Error in shouldOverrideUrlLoading", e)
                    return false
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                progressBar.visibility = View.VISIBLE
            }

            // The bridge is injected before the token so window.Android exists when the token
            // script runs. Both run on every page finish; the bridge's window flag stops it
            // redefining functions within the same document, and each new document starts without
            // the flag.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false

                // 注入 Android bridge
                injectAndroidBridge(view)

                // 注入 token 到 WebView（只有在有 token 时）
                accessToken?.let { token ->
                    if (token.isNotEmpty()) {
                        injectTokenIntoWebView(token)
                    }
                }
            }

            // Only stops the pull-to-refresh spinner; the progress bar is left to
            // onProgressChanged and onPageFinished.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e(TAG, "WebView error: $errorCode - $description for URL: $failingUrl")
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    /**
     * 检查必要权限
     */
    private fun hasRequiredPermissions(): Boolean {
        // From API 33, only the camera is checked. Below that, read storage and camera are
        // required, plus write storage on API 28 and lower; on API 29, read plus camera is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        }
        return (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && (Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
    }

    /**
     * Handle missing permissions for file upload
     */
    private fun handleMissingPermissions(filePathCallback: ValueCallback<Array<Uri>>?) {
        // When no rationale is due for any of the three permissions, all of them are requested
        // directly; otherwise the warning dialog sends the user to settings. Either way the
        // callback is answered with null at once, so the page must retry after permission is
        // granted.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
            !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
            !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        ) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ),
                929
            )
        } else {
            showWarningDialog()
        }
        filePathCallback?.onReceiveValue(null)
        // The callback has been answered; it must not be answered again
        if (mUploadMessages === filePathCallback) {
            mUploadMessages = null
        }
    }

    /**
     * 处理活动结果（区分相机与相册）
     */
    private fun handleActivityResult(resultCode: Int, data: Intent?, isCamera: Boolean) {
        // Cancellation gives null to the single callback and an empty array to the multi callback.
        // Every exit, including exceptions, passes through finally, which clears both fields so a
        // later result cannot reach a callback that has already been answered.
        try {
            if (resultCode != RESULT_OK) {
                // 用户取消了操作，返回 null
                mUploadMessage?.onReceiveValue(null)
                mUploadMessages?.onReceiveValue(emptyArray())
                return
            }

            // 处理单文件上传
            val hasSingle = (mUploadMessage != null)
            if (hasSingle) {
                handleUploadMessage(resultCode, data)
                return
            }

            // 处理多文件上传
            val hasMultiple = (mUploadMessages != null)
            if (hasMultiple) {
                // The camera result prefers the returned data URI and falls back to the file URI
                // prepared by openSystemCamera; with neither, the page receives an empty array.
                if (isCamera) {
                    // Even for camera capture, try to get the data URI to ensure H5 succeed
                    val uri = data?.data ?: mCapturedMediaURI
                    val uris = uri?.let { arrayOf(it) } ?: emptyArray()
                    mUploadMessages?.onReceiveValue(uris)
                } else {
                    // album flows still use data parsing in handleUploadMessages
                    handleUploadMessages(resultCode, data)
                }
                return
            }

            // 没有 input tag，无法处理返回
        } catch (e: Exception) {
            Log.e(TAG, "Error handling activity result", e)
            // 确保回调被释放，避免 ANR 或 H5 挂起
            mUploadMessage?.onReceiveValue(null)
            mUploadMessages?.onReceiveValue(emptyArray())
        } finally {
            // 释放所有回调
            mUploadMessage = null
            mUploadMessages = null
        }
    }

    /**
     * 拨打电话
     */
    private fun makePhoneCall(phoneNumber: String) {
        try {
            // ACTION_CALL places the call directly rather than opening the dialer; a failure to
            // start it is logged and shown as a toast.
            val intent = Intent(Intent.ACTION_CALL).apply {
                data = Uri.parse("tel:$phoneNumber")
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to make phone call", e)
            Toast.makeText(this, "Failed to make call", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Handle single-file upload message
     */
    private fun handleUploadMessage(resultCode: Int, intent: Intent?) {
        // Delivers null when the result is not OK or has no data URI, then clears the single
        // callback.
        var results: Uri? = null

        if (resultCode == RESULT_OK && intent != null) {
            try {
                val result = intent.data
                if (result != null) {
                    results = result
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error processing upload message", e)
            }
        }
        mUploadMessage?.onReceiveValue(results)
        mUploadMessage = null
    }

    /**
     * clipData, which holds multiple selections, takes precedence over dataString; three picked
     * images give three URIs. Null clip URIs are filtered out, and a missing result becomes an
     * empty array, so the callback always gets a non-null value.
     */
    private fun handleUploadMessages(resultCode: Int, intent: Intent?) {
        var results: Array<Uri>? = null

        if (resultCode == RESULT_OK && intent != null) {
            try {
                val result = intent.dataString
                val clipData = intent.clipData
                when {
                    clipData != null -> {
                        results = Array(clipData.itemCount) { i ->
                            clipData.getItemAt(i).uri
                        }
                    }
                    result != null -> {
                        results = arrayOf(Uri.parse(result))
                    }
                    else -> {
                        Log.w(TAG, "No file data found in intent")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error processing upload messages", e)
            }
        }
        // 即使错误，也要确保回调被调用，避免 ANR
        val safeResults = results?.filterNotNull()?.toTypedArray() ?: emptyArray()
        mUploadMessages?.onReceiveValue(safeResults)
        mUploadMessages = null
    }

    /**
     * Open media chooser for file upload
     */
    private fun openMediaChooser() {
        // CATEGORY_OPENABLE limits results to items that can be opened as streams. The chooser
        // title comes from R.string.choose_file.
        val openIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (mAcceptType.isNotEmpty()) {
                mAcceptType
            } else {
                "image/*"
            }
        }
        imageResult.launch(Intent.createChooser(openIntent, getString(R.string.choose_file)))
    }

    /**
     * Open camera for image capture
     */
    private fun openCamera() {
        // Prefers the in-app camera activity. Only an exception thrown while launching it switches
        // to the system camera.
        try {
            val intent = Intent(this, Camera2InspectionActivity::class.java)
            cameraResult.launch(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Camera2 camera", e)
            openSystemCamera()
        }
    }

    /**
     * Open system camera as fallback
     */
    private fun openSystemCamera() {
        // The photo goes into an app-specific Pictures/Cicerone folder under a timestamp name such
        // as IMG_<millis>.jpg. The FileProvider authority is the package name plus ".provider",
        // and the grant flags let the camera app write to the URI.
        try {
            val appDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Cicerone")
            if (!appDir.exists()) appDir.mkdirs()

            val photoFile = File(appDir, "IMG_${System.currentTimeMillis()}.jpg")
            mCapturedMediaURI = FileProvider.getUriForFile(
                this,
                "$packageName.provider",
                photoFile
            )

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, mCapturedMediaURI)
                putExtra("PhotoPath", "file:${photoFile.absolutePath}")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            cameraResult.launch(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open system camera", e)
            // 确保回调被释放，避免 ANR
            mUploadMessages?.onReceiveValue(emptyArray())
            mUploadMessages = null
            Toast.makeText(this, "Failed to open camera: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Open bottom sheet for upload options
     */
    private fun openUploadOptionSheet() {
        // Offers camera or album. Answering the callback is left to the chosen flow, or to the
        // dismiss listener when nothing is chosen.
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(R.layout.upload_sheet)

        val takePhotoLayout = dialog.findViewById<LinearLayout>(R.id.take_photo)
        val photoAlbumLayout = dialog.findViewById<LinearLayout>(R.id.photo_album)
        val cancelLayout = dialog.findViewById<LinearLayout>(R.id.cancel_btn)

        // set listeners
        takePhotoLayout?.setOnClickListener {
            // The flag is set before dismiss() because dismissing fires the listener, which must
            // know that an option was chosen.
            uploadOptionClicked = true
            openCamera()
            dialog.dismiss()
        }
        photoAlbumLayout?.setOnClickListener {
            uploadOptionClicked = true
            openMediaChooser()
            dialog.dismiss()
        }
        // Cancel only dismisses; the listener then answers the callback with null because no
        // option was chosen.
        cancelLayout?.setOnClickListener {
            dialog.dismiss()
        }

        // close detection
        dialog.setOnDismissListener {
            // Back, an outside tap or Cancel all reach this branch without the flag and release
            // the callback with null. After an option, the flag is reset and the callback is left
            // for the activity result.
            if (!uploadOptionClicked) {
                // release callback without selecting
                mUploadMessages?.onReceiveValue(null)
                mUploadMessages = null
            } else {
                uploadOptionClicked = false // reset
            }
        }

        dialog.show()
    }

    /**
     * Show warning dialog for missing permissions
     */
    private fun showWarningDialog() {
        // Built anew on each call, unlike the camera rationale dialog, which is created once and
        // kept.
        val alertDialogBuilder = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.error))
            setMessage(getString(R.string.web_alertMessage_permission))
            setPositiveButton(getString(R.string.confirm)) { _, _ ->
                // Open app settings for manual permission grant
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to open app settings", e)
                }
            }
            setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.cancel()
            }
        }

        val dialog = alertDialogBuilder.create()
        dialog.show()

        // Set button colors
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
            ContextCompat.getColor(this, R.color.tesla_accent)
        )
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
            ContextCompat.getColor(this, R.color.tesla_accent)
        )
    }


    /**
     * Handle map navigation: open the URL directly, then fall back to
     * Google Maps, an extracted geo: URI, or a plain VIEW intent
     */
    private fun handleMapNavigation(url: String) {
        // Tries four ways in order, stopping at the first that starts: the URL as is, a geo: URL
        // in the Google Maps package, a geo: URI built from coordinates in the URL, and finally an
        // unchecked VIEW intent.
        try {

            // Try to open the URL directly first
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // On newer Android versions, package visibility rules can make resolveActivity return
            // null even when a handler is installed; the later steps then run.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)

                return
            }

            // If direct URL doesn't work, try specific map apps
            when {
                // Only geo: URLs get the package-specific retry; web map links go on to coordinate
                // extraction.
                url.startsWith("geo:") -> {
                    // Try Google Maps directly
                    val googleMapsIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        setPackage("com.google.android.apps.maps")
                    }

                    if (googleMapsIntent.resolveActivity(packageManager) != null) {
                        startActivity(googleMapsIntent)

                        return
                    }
                }
            }

            // Try to extract coordinates and create geo URI
            val geoUri = extractGeoUri(url)

            // A null geoUri, or one with no handler, falls through to the last attempt.
            if (geoUri != null) {
                val geoIntent = Intent(Intent.ACTION_VIEW, Uri.parse(geoUri))
                if (geoIntent.resolveActivity(packageManager) != null) {
                    startActivity(geoIntent)

                    return
                }
            }

            // Final fallback - try system chooser
            val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // This start has no resolve check; an ActivityNotFoundException is caught below and
            // shown as a toast.
            startActivity(fallbackIntent)

        } catch (e: Exception) {
            Log.e(TAG, "Map navigation failed: ${e.message}", e)
            Toast.makeText(this, "No map application found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Extract geo URI from various map URLs
     */
    private fun extractGeoUri(url: String): String? {
        // Three patterns are tried in order, "@lat,lng", "ll=lat,lng" and "q=lat,lng", and the
        // first match wins. A URL containing "@37.5,-122.1,15z" yields "geo:37.5,-122.1". Both
        // numbers need a decimal point, so "@37,-122" matches nothing and the result is null.
        return try {
            // Look for coordinate patterns in various map URL formats
            val coordinateRegex = Regex("""@(-?\d+\.\d+),(-?\d+\.\d+)""")
            val coordinateMatch = coordinateRegex.find(url)

            if (coordinateMatch != null) {
                val lat = coordinateMatch.groupValues[1]
                val lng = coordinateMatch.groupValues[2]
                "geo:$lat,$lng"
            } else {
                // Try to extract from ll parameter
                val llRegex = Regex("""ll=(-?\d+\.\d+),(-?\d+\.\d+)""")
                val llMatch = llRegex.find(url)

                if (llMatch != null) {
                    val lat = llMatch.groupValues[1]
                    val lng = llMatch.groupValues[2]
                    "geo:$lat,$lng"
                } else {
                    // Try to extract from q parameter
                    val qRegex = Regex("""q=(-?\d+\.\d+),(-?\d+\.\d+)""")
                    val qMatch = qRegex.find(url)

                    if (qMatch != null) {
                        val lat = qMatch.groupValues[1]
                        val lng = qMatch.groupValues[2]
                        "geo:$lat,$lng"
                    } else {
                        null
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Unable to extract coordinates from URL: ${e.message}")
            null
        }
    }

    /**
     * 注入 Android bridge 到 WebView
     * 提供 window.Android 上的 token 相关 JS 接口
     */
    private fun injectAndroidBridge(webView: WebView?) {
        // Needs a non-empty token and a trusted current page; otherwise nothing is injected.
        if (webView == null || accessToken.isNullOrEmpty() || !isTrustedDomain(webView.url)) return

        try {
            // getTokenResponse prefers window.__ciceroneAccessToken, set by token refreshes or by
            // the page, over the token quoted in at injection time. It reports a one-hour lifetime
            // measured from each call. The refresh-token expiry is always seven days from now, and
            // logOut does nothing. JSONObject.quote escapes the token into a valid JS string
            // literal.
            val bridgeJs = """
                (function() {
                  if (window.__ciceroneAndroidBridgeReady) return;
                  window.__ciceroneAndroidBridgeReady = true;

                  if (!window.Android) { window.Android = {}; }

                  window.Android.getTokenResponse = function() {
                    var expiresIn = 3600;
                    var accessTokenExpires = Date.now() + (expiresIn * 1000);
                    var currentToken = window.__ciceroneAccessToken || ${JSONObject.quote(accessToken)};
                    return JSON.stringify({
                      access_token: currentToken,
                      expires_in: expiresIn,
                      access_token_expires: accessTokenExpires
                    });
                  };

                  window.Android.AuthenticateRangerWeb = function() {
                    return window.Android.getTokenResponse();
                  };

                  window.Android.getRefreshTokenExpireDateTime = function() {
                    return String(Date.now() + 7 * 24 * 3600 * 1000);
                  };

                  window.Android.logOut = function() {
                    console.log('[CiceroneActivity] logOut requested (no-op)');
                  };

                  window.Android.setADFSTokenResponseFromWeb = function(accessToken) {
                    if (accessToken) {
                      window.__ciceroneAccessToken = accessToken;
                    }
                  };

                  console.log('[CiceroneActivity] Android bridge injected');
                })()
            """.trimIndent()

            // The script's return value is ignored, so no callback is passed.
            webView.evaluateJavascript(bridgeJs, null)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to inject Android bridge", e)
        }
    }

    /**
     * 从 RangerOneSession 异步刷新 token
     * getAuthToken() 在后台线程执行，避免阻塞主线程
     */
    private fun refreshTokenFromSessionAsync() {
        // The session read runs on the background thread; only a changed token is sent back to the
        // UI thread.
        tokenRefreshExecutor.execute {
            try {
                val session = RangerOneSession.getInstance(this)

                val newToken = session.getAuthToken()

                // An empty token, or one equal to the current token, leaves everything untouched.
                if (!newToken.isNullOrEmpty() && newToken != accessToken) {
                    // 更新回主线程
                    runOnUiThread {
                        Log.d(TAG, "Token refreshed from session, injecting into WebView")
                        // The field is updated first, so later page loads and the bridge fallback
                        // use the new token, then the cookies, then the page.
                        accessToken = newToken
                        updateTokenCookie(newToken)
                        // 注入到 WebView
                        injectTokenIntoWebView(newToken)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to refresh token from session", e)
            }
        }
    }

    /**
     * 更新 WebView cookies 中的 token
     */
    private fun updateTokenCookie(token: String) {
        // Writes the same cookie name, path and attributes as setupCookieManager, so the new value
        // replaces the old one for each base URL. Here one failure skips the remaining domains.
        try {
            val cookieManager = CookieManager.getInstance()
            val encodedToken = URLEncoder.encode(token, "UTF-8")
            val domain = arrayOf(teslaBaseUrl, scaServiceBaseUrl)
            domain.forEach { url ->
                val secureUrl = url.replace("http://", "https://")
                cookieManager.setCookie(secureUrl, "access_token=$encodedToken; Path=/; Secure; HttpOnly")
            }
            cookieManager.flush()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update token cookie", e)
        }
    }

    /**
     * 注入新的 token 到 WebView（用于 token 刷新）
     */
    private fun injectTokenIntoWebView(token: String) {
        // Skips the injection before the view exists or when the current page is not on a trusted
        // host.
        if (!::webView.isInitialized || !isTrustedDomain(webView.url)) return

        try {
            // Expiry is now plus 3600 * 1000 ms; at 1,000,000 ms it becomes 4,600,000. The product
            // fits in an Int.
            val tokenResponse = JSONObject().apply {
                put("access_token", token)
                put("expires_in", 3600)
                put("access_token_expires", System.currentTimeMillis() + 3600 * 1000)
            }

            // The token is stored on window first, so the bridge's getTokenResponse returns it
            // even when the page defines no hook. Then saveLatestAccessTokenFromAndroid receives
            // the JSON object as a JS object literal, or setAccessToken receives the bare string.
            val refreshJs = """
                (function() {
                  try {
                    window.__ciceroneAccessToken = ${JSONObject.quote(token)};
                    if (typeof window.saveLatestAccessTokenFromAndroid === 'function') {
                      window.saveLatestAccessTokenFromAndroid(${tokenResponse});
                    } else if (typeof window.setAccessToken === 'function') {
                      window.setAccessToken(${JSONObject.quote(token)});
                    }
                  } catch (e) {
                    console.error('CiceroneActivity: Error refreshing token:', e);
                  }
                })()
            """.trimIndent()

            webView.evaluateJavascript(refreshJs, null)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to inject token into WebView", e)
        }
    }

    /**
     * Check whether the URL indicates that the inspection flow has completed
     */
    private fun isInspectionCompletionUrl(url: String?): Boolean {
        // Null or empty input is never a completion.
        if (url.isNullOrEmpty()) return false

        // Check for common completion URL patterns from Tesla web app
        val completionPatterns = listOf(
            "/appointment/cicerone/callback",
            "/cicerone/callback",
            "/api/appointment/cicerone/callback",
            "/predelivery/createActivity",
            "/inspection/complete",
            "/inspection/success"
        )

        // Check if URL matches any completion pattern (case-insensitive)
        for (pattern in completionPatterns) {
            // Case-insensitive substring test; a URL containing "/Inspection/Success?x=1" matches
            // "/inspection/success".
            if (url.contains(pattern, ignoreCase = true)) {
                return true
            }
        }

        // Check for root URL that indicates success (Tesla root directly)
        try {
            val uri = Uri.parse(url)
            val host = uri.host ?: return false
            val path = uri.path ?: ""

            // Check if we're back at the root Tesla URL (indicating success)
            if (host.removePrefix("www.") in trustedDomains) {
                // Only treat as completion if it's the exact root or root + /ranger
                if (path.isEmpty() || path == "/" || path.startsWith("/ranger")) {
                    return true
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error parsing URL for completion check: $url", e)
        }

        return false
    }

    /**
     * The timer is cancelled before the executor shuts down. shutdown() stops new reads but lets
     * one already running finish.
     */
    override fun onDestroy() {
        // 停止定时刷新任务
        tokenRefreshHandler.removeCallbacks(tokenRefreshRunnable)
        // 关闭线程池
        tokenRefreshExecutor.shutdown()
        super.onDestroy()
        appSwitcherHelper = null
    }

    companion object {
        /**
         * Result extra set to true on both finishing paths in shouldOverrideUrlLoading.
         */
        const val CICERONE_PAGE_SUBMIT = "cicerone_page_submit"
        const val CICERONE_PAGE_RESULT_CODE = 9001
        /**
         * Log tag for every message in this activity.
         */
        private const val TAG = "CiceroneActivity"
    }

}
