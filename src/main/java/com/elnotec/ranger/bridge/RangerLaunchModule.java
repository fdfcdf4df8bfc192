package com.elnotec.ranger.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.elnotec.ranger.ui.component.cicerone.CiceroneActivity;
import com.elnotec.ranger.ui.component.qrcapture.QRCaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * React Native bridge for RangerLaunch.
 *
 * Methods supported:
 * - Token and lifecycle management (tokenRefreshed, setAccessToken, etc.)
 * - Cicerone - CiceroneActivity
 * - QR Scanner - QRCaptureActivity
 * - Service Ops navigation
 * - Map navigation
 * - Media capture - camera + gallery picker
 */
public class RangerLaunchModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RangerLaunch";
    private static final String MODULE_NAME = "RangerLaunch";

    // Event names for native -> WebView
    private static final String EVENT_FETCH_TOKEN = "fetchToken";
    private static final String EVENT_INITIATE_DEEP_LINK = "initiateDeepLink";

    // Service Ops app constants
    private static final String VEHICLE_OPS_PACKAGE = "com.elnotec.serviceapp";
    private static final String VEHICLE_OPS_URL_TEMPLATE = "tesla-service://eng_fleet_list_screen";
    private static final String VEHICLE_OPS_APP_STORE_URL = "https://mobile.company.example/appstore/Home/AppDetails?appId=6";

    // Media capture request codes
    private static final int REQUEST_CAMERA_CAPTURE = 5001;
    private static final int REQUEST_GALLERY_PICK = 5002;
    private static final int REQUEST_VIDEO_CAPTURE = 5003;
    /**
     * Photos are returned no larger than 1920 on either side, keeping the aspect ratio.
     */
    private static final int MAX_IMAGE_DIMENSION = 1920;
    private static final int JPEG_QUALITY = 80;

    private final ReactApplicationContext reactContext;
    private final Handler mainHandler;
    /**
     * Null or empty means no token; only a non-empty value is passed to Cicerone.
     */
    private String currentAccessToken = null;
    /**
     * startApp sets this flag, and every openCiceronePage call overwrites it from the URL's host.
     */
    private boolean isChinaInstance = false;  // Track if China instance for correct URLs

    // Media capture state (camera/gallery)
    private Promise mediaCapturePromise = null;
    /**
     * Set only for photo capture, to the content URI the camera writes into.
     */
    private Uri capturedMediaUri = null;

    /**
     * Activity result listener handles results from native activity launches.
     * Handles: Cicerone, QR Scanner, Camera, Gallery
     */
    private final ActivityEventListener mediaActivityListener = new BaseActivityEventListener() {
        // Results are matched by request code: 2001 QR, 9001 Cicerone, 5001 to 5003 media. Any
        // other code is ignored, and these values must stay distinct.
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Handle QR Scanner result
            if (requestCode == QRCaptureActivity.QR_SCANNER_REQUEST_CODE) {
                String qrResult = null;
                if (resultCode == Activity.RESULT_OK && data != null) {
                    qrResult = data.getStringExtra("result_text");
                }
                Log.d(TAG, "QR Scanner result: " + qrResult);
                WritableMap params = Arguments.createMap();
                params.putString("type", "qrScanResult");
                params.putString("result", qrResult);  // null if cancelled
                sendEventToWebView(params);
                return;
            }

            // Handle Cicerone result
            if (requestCode == CiceroneActivity.CICERONE_PAGE_RESULT_CODE) {
                // Submitted is true only when the activity returned OK and set the flag. A cancel,
                // missing data or an absent extra all count as not submitted.
                boolean submitted = resultCode == android.app.Activity.RESULT_OK &&
                    data != null && data.getBooleanExtra("cicerone_page_submit", false);
                Log.d(TAG, "Cicerone result: submitted=" + submitted);
                WritableMap params = Arguments.createMap();
                params.putString("type", "ciceroneComplete");
                params.putBoolean("submitted", submitted);
                sendEventToWebView(params);
                return;
            }

            // Handle media capture (camera/gallery)
            if (requestCode == REQUEST_CAMERA_CAPTURE || requestCode == REQUEST_GALLERY_PICK || requestCode == REQUEST_VIDEO_CAPTURE) {
                // Snapshot both state fields locally. Reference-equality guards below avoid
                // clearing a new Promise that was already stored by a subsequent
                // openCameraCapture() or openGalleryPicker() call.
                final Promise capturedPromise = mediaCapturePromise;
                final Uri capturedUriSnapshot = capturedMediaUri;

                // With no pending promise, because it was already settled and cleared, there is no
                // caller to answer and the result is dropped.
                if (capturedPromise == null) {
                    return;
                }

                // Any result code other than RESULT_OK is reported as a cancel.
                if (resultCode != Activity.RESULT_OK) {
                    capturedPromise.reject("E_PICKER_CANCELLED", "User cancelled");
                    if (mediaCapturePromise == capturedPromise) mediaCapturePromise = null;
                    if (capturedMediaUri == capturedUriSnapshot) capturedMediaUri = null;
                    return;
                }

                try {
                    Uri uri = null;

                    if (requestCode == REQUEST_CAMERA_CAPTURE) {
                        // Photos are written to the EXTRA_OUTPUT URI, so the returned Intent is
                        // not consulted here.
                        uri = capturedUriSnapshot;
                    } else if (requestCode == REQUEST_VIDEO_CAPTURE) {
                        // Video capture may return URI in data or use our capturedMediaUri
                        if (data != null && data.getData() != null) {
                            uri = data.getData();
                        } else if (capturedUriSnapshot != null) {
                            uri = capturedUriSnapshot;
                        }
                    } else if (data != null && data.getData() != null) {
                        // Gallery pick
                        uri = data.getData();
                    }

                    // This return still runs the finally block, so the state fields are cleared as
                    // on success.
                    if (uri == null) {
                        capturedPromise.reject("E_NO_DATA", "No media data returned");
                        return;
                    }

                    // Determine if video: explicit request code OR MIME type check for gallery pick
                    boolean isVideo = requestCode == REQUEST_VIDEO_CAPTURE;
                    // A picked video is recognised only from the provider's MIME type. With no
                    // type reported, it is handled as a photo.
                    if (requestCode == REQUEST_GALLERY_PICK && uri != null) {
                        String mimeType = activity.getContentResolver().getType(uri);
                        if (mimeType != null && mimeType.startsWith("video/")) {
                            isVideo = true;
                        }
                    }

                    // buildMediaResult runs synchronously in this callback, including the photo
                    // decode and the video read.
                    WritableMap result = buildMediaResult(activity, uri, isVideo);
                    capturedPromise.resolve(result);

                } catch (Exception e) {
                    Log.e(TAG, "Error processing media result", e);
                    capturedPromise.reject("E_PROCESS_ERROR", "Failed to process media: " + e.getMessage(), e);
                } finally {
                    // Only null the field if it still holds what we snapshotted;
                    // a new request may have already replaced it.
                    if (mediaCapturePromise == capturedPromise) mediaCapturePromise = null;
                    if (capturedMediaUri == capturedUriSnapshot) capturedMediaUri = null;
                }
            }
        }
    };

    public RangerLaunchModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Used to build dialogs on the UI thread, since @ReactMethod calls arrive on the native
        // modules thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Register listener for activity results (QR, Cicerone, camera, gallery)
        reactContext.addActivityEventListener(mediaActivityListener);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    // ==================== Token Management ====================

    @ReactMethod
    public void tokenRefreshed(@Nullable String accessToken) {
        Log.d(TAG, "tokenRefreshed called");
        // Null or empty values are ignored, so a refresh without a token keeps the stored one.
        if (accessToken != null && !accessToken.isEmpty()) {
            currentAccessToken = accessToken;
        }
    }

    @ReactMethod
    public void setAccessToken(@Nullable String accessToken) {
        // Unlike tokenRefreshed, null here clears the stored token.
        currentAccessToken = accessToken;
        Log.d(TAG, "setAccessToken: Token set");
    }

    @ReactMethod
    public void setExternalPartnerToken(@Nullable String accessToken) {
        // Null is ignored, but an empty string is stored and then treated as no token by
        // openCiceronePage.
        if (accessToken != null) {
            currentAccessToken = accessToken;
        }
        Log.d(TAG, "setExternalPartnerToken: Token set");
    }

    @ReactMethod
    public void setDeviceToken(@Nullable ReadableMap params) {
        Log.d(TAG, "setDeviceToken called");
    }

    @ReactMethod
    public void setIdToken(@Nullable String idToken) {
        // ID token is not used
    }

    @ReactMethod
    public void handleUniversalLink(@Nullable String url) {
        Log.d(TAG, "handleUniversalLink: " + url);
        // Null or empty URLs are dropped without an event.
        if (url != null && !url.isEmpty()) {
            // Forward to WebView for handling
            WritableMap params = Arguments.createMap();
            params.putString("url", url);
            sendEvent(EVENT_INITIATE_DEEP_LINK, params);
        }
    }

    // ==================== Cicerone ====================

    /**
     * Launch CiceroneActivity for the given URL.
     *
     * @param url HTTPS URL on a trusted domain
     * @param ciceroneType The type of Cicerone; defaults to INSPECTION
     */
    @ReactMethod
    public void openCiceronePage(String url, String ciceroneType) {
        Log.d(TAG, "openCiceronePage: url=" + url + ", type=" + ciceroneType);

        if (url == null || url.isEmpty()) {
            Log.e(TAG, "openCiceronePage: URL is required");
            return;
        }

        // Validate URL - only allow HTTPS URLs to trusted domains
        Uri uri;
        // Parsing and checks share one try, so any parse failure ends the call. The catch returns,
        // which keeps uri assigned below.
        try {
            uri = Uri.parse(url);
            if (!"https".equals(uri.getScheme())) {
                Log.e(TAG, "openCiceronePage: Only HTTPS URLs allowed");
                return;
            }

            String host = uri.getHost();
            if (!isTrustedDomain(host)) {
                Log.e(TAG, "openCiceronePage: Untrusted domain: " + host);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "openCiceronePage: Invalid URL format", e);
            return;
        }

        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.e(TAG, "openCiceronePage: No current activity");
            return;
        }

        // Create and launch CiceroneActivity
        Intent intent = new Intent(activity, CiceroneActivity.class);
        intent.putExtra("url", url);

        String ciceroneTypeStr = ciceroneType != null ? ciceroneType : "INSPECTION";
        intent.putExtra("ciceroneType", ciceroneTypeStr);

        // Tell CiceroneActivity which base URLs (Global/China) to use
        if (uri.getHost() != null &&
            (uri.getHost().equals("company-cn.example") || uri.getHost().endsWith(".company-cn.example"))) {
            intent.putExtra("teslaBaseUrl", "https://company-cn.example");
            intent.putExtra("scaServiceBaseUrl", "https://serviceapp.company-cn.example");
            isChinaInstance = true;
        } else {
            intent.putExtra("teslaBaseUrl", "https://company.example");
            intent.putExtra("scaServiceBaseUrl", "https://serviceapp.company.example");
            isChinaInstance = false;
        }

        // Pass current access token if available
        if (currentAccessToken != null && !currentAccessToken.isEmpty()) {
            intent.putExtra("accessToken", currentAccessToken);
        }

        // 9001 must match the Cicerone branch of the result listener.
        activity.startActivityForResult(intent, CiceroneActivity.CICERONE_PAGE_RESULT_CODE); // Cicerone request code
        Log.d(TAG, "openCiceronePage: Started CiceroneActivity");
    }

    /**
     * Start Cicerone session from a params map.
     * Expects: {url: string, ciceroneType: string}
     *
     * @param params ReadableMap with url and ciceroneType
     */
    @ReactMethod
    public void startCicerone(ReadableMap params) {
        if (params == null) {
            Log.w(TAG, "startCicerone: params is null");
            return;
        }

        // A missing ciceroneType key defaults here. If the value comes back null, openCiceronePage
        // applies the same INSPECTION default.
        String url = params.hasKey("url") ? params.getString("url") : null;
        String ciceroneType = params.hasKey("ciceroneType") ? params.getString("ciceroneType") : "INSPECTION";

        // openCiceronePage checks the URL again; this check only logs at warning level instead of
        // error.
        if (url == null || url.isEmpty()) {
            Log.w(TAG, "startCicerone: URL is required");
            return;
        }

        // Call openCiceronePage with the URL and type
        openCiceronePage(url, ciceroneType);
    }

    // ==================== QR Scanner ====================

    /**
     * Open QR Scanner. The result is forwarded to the WebView via sendEventToWebView.
     *
     * @param prompt Message to show user during scanning
     */
    @ReactMethod
    public void openQRScanner(String prompt) {
        Log.d(TAG, "openQRScanner: prompt=" + prompt);

        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.e(TAG, "openQRScanner: No current activity");
            return;
        }

        Intent intent = new Intent(activity, QRCaptureActivity.class);
        intent.putExtra("prompt", prompt != null ? prompt : "Scan QR Code");
        // 2001 must match the QR branch of the result listener. The scan reaches JS as a
        // nativeActivityResult event, not a promise.
        activity.startActivityForResult(intent, QRCaptureActivity.QR_SCANNER_REQUEST_CODE); // QR capture request code

        Log.d(TAG, "openQRScanner: Started QRCaptureActivity");
    }

    // ==================== Lifecycle ====================

    @ReactMethod
    public void handleNotification(@Nullable String notification) {
        Log.d(TAG, "handleNotification called");
    }

    @ReactMethod
    public void paymentComplete(@Nullable ReadableMap params) {
        Log.d(TAG, "paymentComplete called");
    }

    /**
     * startApp - no-op since UI is shown by React Native WebView.
     */
    @ReactMethod
    public void startApp(ReadableMap params) {
        Log.d(TAG, "startApp called (no-op - UI handled by React Native WebView)");

        // Store china instance flag if provided
        if (params != null && params.hasKey("isChinaInstance")) {
            isChinaInstance = params.getBoolean("isChinaInstance");
        }
    }

    /**
     * stopApp - clears the access token.
     */
    @ReactMethod
    public void stopApp() {
        Log.d(TAG, "stopApp called (no-op)");
        currentAccessToken = null;
    }

    @ReactMethod
    public void resetSession() {
        currentAccessToken = null;
    }

    @ReactMethod
    public void getInstalledMaps(Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                // Without an activity every map app is reported as not installed, in the same map
                // shape as the normal path.
                WritableMap none = Arguments.createMap();
                for (String key : new String[]{"baiduMap", "autoNavi", "googleMap", "waze"}) {
                    none.putBoolean(key, false);
                }
                promise.resolve(none);
                return;
            }

            PackageManager pm = activity.getPackageManager();
            WritableMap result = Arguments.createMap();
            result.putBoolean("baiduMap", isAppInstalled(pm, "com.baidu.BaiduMap"));
            result.putBoolean("autoNavi", isAppInstalled(pm, "com.autonavi.minimap"));
            result.putBoolean("googleMap", isAppInstalled(pm, "com.google.android.apps.maps"));
            result.putBoolean("waze", isAppInstalled(pm, "com.waze"));
            promise.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error checking installed maps", e);
            promise.reject("MAP_ERROR", "Failed to check installed maps", e);
        }
    }

    @ReactMethod
    public void openNavigation(String app, String title, double lat, double lng, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No current activity");
            return;
        }

        try {
            Intent intent;
            // A null app makes the String switch throw NullPointerException, which the catch turns
            // into MAP_ERROR. Unknown names, including an empty string, fall to the generic geo
            // intent.
            switch (app) {
                case "baiduMap":
                    // This app is told the coordinates are GCJ-02. lat and lng are inserted as
                    // passed, with no conversion.
                    Uri baiduUri = Uri.parse("baidumap://map/direction?destination=latlng:" + lat + "," + lng +
                        "|name:" + Uri.encode(title) + "&coord_type=gcj02&src=Ranger");
                    intent = new Intent(Intent.ACTION_VIEW, baiduUri);
                    intent.setPackage("com.baidu.BaiduMap");
                    break;

                case "autoNavi":
                    Uri autoNaviUri = Uri.parse("androidamap://route?sourceApplication=Ranger" +
                        "&dlat=" + lat + "&dlon=" + lng + "&dname=" + Uri.encode(title) + "&dev=0&t=0");
                    intent = new Intent(Intent.ACTION_VIEW, autoNaviUri);
                    intent.setPackage("com.autonavi.minimap");
                    break;

                case "googleMap":
                    // This scheme carries no title; only the coordinates are sent.
                    Uri googleUri = Uri.parse("google.navigation:q=" + lat + "," + lng);
                    intent = new Intent(Intent.ACTION_VIEW, googleUri);
                    intent.setPackage("com.google.android.apps.maps");
                    break;

                case "waze":
                    Uri wazeUri = Uri.parse("waze://?ll=" + lat + "," + lng + "&navigate=yes");
                    intent = new Intent(Intent.ACTION_VIEW, wazeUri);
                    intent.setPackage("com.waze");
                    break;

                default:
                    // Default: generic geo intent
                    Uri geoUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + Uri.encode(title));
                    intent = new Intent(Intent.ACTION_VIEW, geoUri);
                    break;
            }

            // Check if intent can be resolved
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                promise.resolve(true);
            } else {
                promise.reject("MAP_NOT_AVAILABLE", "Map application not available: " + app);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening map", e);
            promise.reject("MAP_ERROR", "Failed to open map: " + e.getMessage(), e);
        }
    }

    @ReactMethod
    public void navigateToVehicleOps(@Nullable String vin) {
        Log.d(TAG, "navigateToVehicleOps: vin=" + vin);

        Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.e(TAG, "navigateToVehicleOps: No current activity");
            return;
        }

        // Check if Service Ops app is installed
        PackageManager pm = activity.getPackageManager();
        // Only the package's presence is checked. If it cannot handle the URL, the startActivity
        // failure is only logged.
        if (isAppInstalled(pm, VEHICLE_OPS_PACKAGE)) {

            // Produces: tesla-service://eng_fleet_list_screen/VIN (empty VIN if null)
            String fullUrl = VEHICLE_OPS_URL_TEMPLATE + "/" + (vin != null ? vin : "");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(VEHICLE_OPS_PACKAGE);
            intent.setData(android.net.Uri.parse(fullUrl));

            try {
                activity.startActivity(intent);
                Log.d(TAG, "navigateToVehicleOps: Opened Service Ops app");
            } catch (Exception e) {
                Log.e(TAG, "navigateToVehicleOps: Failed to open Service Ops app", e);
            }
        } else {
            // Show alert to install Service Ops app on the main thread
            mainHandler.post(() -> showVehicleOpsNotInstalledAlert(activity));
        }
    }

    /**
     * Shows alert when Service Ops app is not installed.
     * Install button opens the app store page, cancel button dismisses.
     */
    private void showVehicleOpsNotInstalledAlert(Activity activity) {
        new AlertDialog.Builder(activity)
            .setTitle("Warning")
            .setMessage("Service Ops app is not installed. Please install it to continue.")
            .setPositiveButton("Install", (dialog, which) -> {
                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
                playStoreIntent.setData(android.net.Uri.parse(VEHICLE_OPS_APP_STORE_URL));
                activity.startActivity(playStoreIntent);
            })
            .setNegativeButton("Cancel", (dialog, which) -> {
                dialog.cancel();
            })
            .show();
    }

    // ==================== Media Capture (Camera/Gallery) ====================

    /**
     * Open camera to capture photo or video.
     *
     * @param mediaType "photo" or "video"
     * @param promise Promise that resolves with capture result or rejects on error
     */
    @ReactMethod
    public void openCameraCapture(String mediaType, Promise promise) {
        Log.d(TAG, "openCameraCapture: mediaType=" + mediaType);

        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "No current activity");
            return;
        }

        // If there's already a pending capture, reject the stale promise so it
        // doesn't get silently orphaned.
        if (mediaCapturePromise != null) {
            mediaCapturePromise.reject("E_CANCELLED", "Cancelled by new request");
            if (capturedMediaUri != null) {
                try {
                    // A FileProvider content URI: its provider deletes the file behind it.
                    activity.getContentResolver().delete(capturedMediaUri, null, null);
                } catch (Exception ignored) {}
                capturedMediaUri = null;
            }
        }

        // Store promise for activity result
        mediaCapturePromise = promise;

        try {
            if ("video".equals(mediaType)) {
                // Video capture using MediaStore intent
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Quality 1 requests high quality; 0 would request low.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
                } else {
                    mediaCapturePromise.reject("E_CAMERA_UNAVAILABLE", "Video camera not available");
                    mediaCapturePromise = null;
                }
            } else {
                // Photo capture
                File mediaDir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Ranger");
                if (!mediaDir.exists()) {
                    mediaDir.mkdirs();
                }
                // The millisecond timestamp keeps file names unique across successive captures.
                File photoFile = new File(mediaDir, "IMG_" + System.currentTimeMillis() + ".jpg");
                // The authority must equal the FileProvider declared for this package.
                // getUriForFile throws IllegalArgumentException for a file outside its configured
                // paths, which the catch reports as E_CAMERA_ERROR.
                capturedMediaUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".provider",
                    photoFile
                );

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedMediaUri);
                // The camera app needs write access to the content URI to store the photo there.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // If no camera app resolves, both fields are reset so the attempt leaves no state
                // behind.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(intent, REQUEST_CAMERA_CAPTURE);
                } else {
                    mediaCapturePromise.reject("E_CAMERA_UNAVAILABLE", "Camera not available");
                    mediaCapturePromise = null;
                    capturedMediaUri = null;
                }
            }
        } catch (Exception e) {
            // mediaCapturePromise holds the promise passed to this call, so the rejection reaches
            // this caller.
            Log.e(TAG, "Error opening camera", e);
            mediaCapturePromise.reject("E_CAMERA_ERROR", "Failed to open camera: " + e.getMessage(), e);
            mediaCapturePromise = null;
            capturedMediaUri = null;
        }
    }

    /**
     * Open gallery picker for photo or video selection.
     *
     * @param mediaType "photo", "video", or anything else for both
     * @param promise Promise that resolves with selection result or rejects on error
     */
    @ReactMethod
    public void openGalleryPicker(String mediaType, Promise promise) {
        Log.d(TAG, "openGalleryPicker: mediaType=" + mediaType);

        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "No current activity");
            return;
        }

        // If there's already a pending capture, reject the stale promise so it
        // doesn't get silently orphaned.
        if (mediaCapturePromise != null) {
            mediaCapturePromise.reject("E_CANCELLED", "Cancelled by new request");
            if (capturedMediaUri != null) {
                try {
                    // A FileProvider content URI: its provider deletes the file behind it.
                    activity.getContentResolver().delete(capturedMediaUri, null, null);
                } catch (Exception ignored) {}
                capturedMediaUri = null;
            }
        }

        // Store promise for activity result
        mediaCapturePromise = promise;

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // CATEGORY_OPENABLE limits picks to content that can be opened as a stream, which
            // buildMediaResult reads.
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            if ("video".equals(mediaType)) {
                intent.setType("video/*");
            } else if ("photo".equals(mediaType)) {
                intent.setType("image/*");
            } else {
                // Both images and videos
                intent.setType("*/*");
                String[] mimeTypes = {"image/*", "video/*"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }

            // Only the promise is stored for a pick; the chosen URI comes back in the result
            // Intent.
            activity.startActivityForResult(
                Intent.createChooser(intent, "Select File"),
                REQUEST_GALLERY_PICK
            );
        } catch (Exception e) {
            Log.e(TAG, "Error opening gallery", e);
            mediaCapturePromise.reject("E_GALLERY_ERROR", "Failed to open gallery: " + e.getMessage(), e);
            mediaCapturePromise = null;
        }
    }

    /**
     * Build result map with media data: scaled JPEG as base64 for photos,
     * raw bytes as base64 for videos up to 10 MB.
     *
     * @param activity Current activity
     * @param uri Content URI of the media
     * @param isVideo Whether the media is a video
     */
    private WritableMap buildMediaResult(Activity activity, Uri uri, boolean isVideo) throws Exception {
        // The result always has uri, type and name. Size, base64 and, for photos, width and height
        // are added only when the data could be read, so a missing base64 means too large or
        // unreadable.
        ContentResolver resolver = activity.getContentResolver();
        WritableMap result = Arguments.createMap();

        // Always include URI
        result.putString("uri", uri.toString());

        // Get media type / MIME type
        String mimeType = resolver.getType(uri);
        // The MIME type is resolved in three steps: the provider, then the URL's extension, then
        // video/mp4 or image/jpeg by isVideo.
        if (mimeType == null) {
            // Try to guess from extension
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeType == null) {
            mimeType = isVideo ? "video/mp4" : "image/jpeg";
        }
        result.putString("type", mimeType);

        // Get file name and size from content resolver
        long fileSize = 0L;
        // This fallback name is kept when the provider has no DISPLAY_NAME column. The size stays
        // 0 when SIZE is absent.
        String fileName = "capture_" + System.currentTimeMillis() + (isVideo ? ".mp4" : ".jpg");
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (nameIndex >= 0) fileName = cursor.getString(nameIndex);
                if (sizeIndex >= 0) fileSize = cursor.getLong(sizeIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        result.putString("name", fileName);

        // For videos - read content as base64 for in-memory use in WebView
        final long MAX_VIDEO_SIZE = 10 * 1024 * 1024; // 10 MB max for base64 encoding
        // 10 MB is 10,485,760 bytes. Base64 adds a third, so the string stays under about
        // 13,981,014 characters.
        if (isVideo) {
            // Use fileSize from cursor if available, otherwise we'll check during read
            result.putDouble("size", fileSize);

            // Only check size if cursor gave us valid size
            if (fileSize > 0 && fileSize > MAX_VIDEO_SIZE) {
                Log.w(TAG, "Video too large for base64 encoding (size check): " + fileSize + " bytes");
            } else {
                // Reached when the size is unknown (0) or within the limit. A known size over the
                // limit skips reading and returns no base64.
                InputStream videoStream = resolver.openInputStream(uri);
                if (videoStream != null) {
                    try {
                        // Limit the initial buffer to MAX_VIDEO_SIZE even when fileSize is unknown
                        int initialCapacity = fileSize > 0 ? (int) Math.min(fileSize, MAX_VIDEO_SIZE) : 8192;
                        ByteArrayOutputStream videoOutput = new ByteArrayOutputStream(initialCapacity);
                        byte[] buffer = new byte[8192];
                        int read;
                        long totalRead = 0;
                        boolean tooLarge = false;

                        // The chunk that crosses the limit is counted but not written, so
                        // totalRead can exceed the buffered bytes by up to 8192.
                        while ((read = videoStream.read(buffer)) != -1) {
                            totalRead += read;
                            // Stop reading if we exceed max size during read (handles unknown fileSize case)
                            if (totalRead > MAX_VIDEO_SIZE) {
                                tooLarge = true;
                                break;
                            }
                            videoOutput.write(buffer, 0, read);
                        }

                        if (!tooLarge) {
                            byte[] videoBytes = videoOutput.toByteArray();
                            // Update size with actual value
                            result.putDouble("size", videoBytes.length);
                            // NO_WRAP leaves out line breaks, so the string comes out as one line.
                            String base64Video = Base64.encodeToString(videoBytes, Base64.NO_WRAP);
                            result.putString("base64", base64Video);
                        } else {
                            // Keep the cursor size if known, otherwise the bytes read before stopping
                            result.putDouble("size", fileSize > 0 ? fileSize : totalRead);
                            Log.w(TAG, "Video too large for base64 encoding: " + totalRead + " bytes");
                        }
                    } catch (OutOfMemoryError oom) {
                        // An OOM leaves the result without base64, with the cursor size, which may
                        // be 0.
                        Log.e(TAG, "OOM while encoding video to base64", oom);
                        result.putDouble("size", fileSize);
                    } finally {
                        videoStream.close();
                    }
                }
            }
            return result;
        }

        // For photos - scale and compress, encode to base64
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels. It consumes the
        // stream, so a second stream is opened for the real decode.
        options.inJustDecodeBounds = true;
        try (InputStream stream = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, options);
        }

        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        // These are provisional values, replaced with the real size once the bitmap decodes. If
        // the header could not be read, BitmapFactory reports -1 here.
        result.putInt("width", Math.min(imgWidth, MAX_IMAGE_DIMENSION));
        result.putInt("height", Math.min(imgHeight, MAX_IMAGE_DIMENSION));

        options.inJustDecodeBounds = false;
        // Worked example: 8000x6000 has halves 4000x3000. The loop doubles to 2 but stops before
        // 4, because 3000/2 is below 1920, so decoding yields about 4000x3000. A 4000x3000 source
        // keeps 1 and is scaled below.
        options.inSampleSize = calculateInSampleSize(imgWidth, imgHeight, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION);

        Bitmap bitmap;
        try (InputStream stream = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }

        // A null bitmap, from an undecodable image, leaves the result without base64 and size.
        if (bitmap != null) {
            try {
                // Scale to max 1920x1920
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // inSampleSize only reduces by powers of two, so this step brings the longer side
                // to exactly 1920 and keeps the aspect ratio. For example, 4000x3000 scales by
                // 0.48 to 1920x1440.
                if (width > MAX_IMAGE_DIMENSION || height > MAX_IMAGE_DIMENSION) {
                    float scale = Math.min(
                        (float) MAX_IMAGE_DIMENSION / width,
                        (float) MAX_IMAGE_DIMENSION / height
                    );
                    int newWidth = Math.round(width * scale);
                    int newHeight = Math.round(height * scale);
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    // The original is freed now, and the finally block then frees the scaled copy.
                    bitmap.recycle();
                    bitmap = scaled;
                }

                // Update dimensions after scaling
                result.putInt("width", bitmap.getWidth());
                result.putInt("height", bitmap.getHeight());

                // Encode to base64
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Output is always JPEG at quality 80 whatever the source format, while "type"
                // still reports the source MIME type.
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
                byte[] imageBytes = output.toByteArray();

                result.putDouble("size", imageBytes.length);
                String base64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
                result.putString("base64", base64);
            } finally {
                // Always release the bitmap even if scaling/compression throws
                bitmap.recycle();
            }
        }

        return result;
    }

    /**
     * Calculate sample size for bitmap decoding
     */
    private int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Returns the largest power of two that keeps both halved dimensions at or above the
        // requested size. Inputs at or below the limit, or the -1 of an unreadable header, give 1.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // ==================== Helper Methods ====================

    /**
     * Whitelist of trusted domains for Cicerone URLs; CiceroneActivity trusts the same list.
     */
    public static final String[] TRUSTED_DOMAINS = {"company.example", "company-cn.example"};

    public static boolean isTrustedDomain(String host) {
        // Accepts the base domains and their subdomains. The leading dot in endsWith rejects
        // hosts that merely end in the same letters.
        if (host == null) {
            return false;
        }
        for (String domain : TRUSTED_DOMAINS) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAppInstalled(PackageManager pm, String packageName) {
        try {
            // GET_ACTIVITIES only affects what is returned; success alone means the package is
            // installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void sendEventToWebView(@Nullable WritableMap params) {
        // Native activity results are sent to the WebView as "nativeActivityResult" events
        sendEvent("nativeActivityResult", params);
    }

    private void sendEvent(String eventName, @Nullable WritableMap params) {
        try {
            // Only emit while a catalyst instance is active
            if (reactContext.hasActiveCatalystInstance()) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendEvent: Error sending event " + eventName, e);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        Log.d(TAG, "RangerLaunchModule initialized");
    }

    @Override
    public void invalidate() {
        // Pairs with the registration in the constructor, so results arriving after teardown are
        // no longer handled here.
        Log.d(TAG, "RangerLaunchModule invalidated");
        // Unregister the activity result listener
        reactContext.removeActivityEventListener(mediaActivityListener);
        currentAccessToken = null;
    }
}
