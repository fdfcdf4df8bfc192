/*
 * Robolectric tests for CiceroneActivity, launched with a page URL, a type, two base URLs and an
 * access token. A custom WebView shadow keeps every script the activity evaluates. Tests can
 * therefore check what a page was given and run the injected bridge in Rhino. The tests call the
 * activity's WebViewClient and WebChromeClient directly for page loads, URL overrides, file
 * chooser and permission requests. They read the effects from cookies, started intents, the
 * activity result and the requested orientation.
 */
package com.elnotec.ranger.ui.component.cicerone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.elnotec.ranger.R
import com.elnotec.ranger.bridge.RangerOneSession
import com.elnotec.ranger.ui.component.camera.Camera2InspectionActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context as JsContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CiceroneActivityTest.ScriptRecordingWebView::class])
class CiceroneActivityTest {
  /** Keeps every script the page is given (the plain shadow keeps only the last). */
  @Implements(WebView::class)
  class ScriptRecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
      scripts += script!!
      super.evaluateJavascript(script, callback)
    }
  }

  companion object {
    /**
     * Kept in the companion so the recorded scripts are visible to the test. forget() clears the
     * list after every test.
     */
    val scripts = mutableListOf<String>()
  }

  private val app = RuntimeEnvironment.getApplication()
  private val url = "https://x.company.example/inspection?id=1"
  private val activity = Robolectric.buildActivity(CiceroneActivity::class.java,
    Intent(app, CiceroneActivity::class.java)
      .putExtra("url", url)
      .putExtra("ciceroneType", "INSPECTION")
      .putExtra("teslaBaseUrl", "https://company.example")
      .putExtra("scaServiceBaseUrl", "https://serviceapp.company.example")
      .putExtra("accessToken", "tok-1")).setup().get()
  private val webView = activity.findViewById<WebView>(R.id.web_view)

  @After
  fun forget() {
    scripts.clear()
    // RangerOneSession is a singleton that may have read main.db. Nulling its instance keeps one
    // test's database from reaching the next.
    ReflectionHelpers.setStaticField(RangerOneSession::class.java, "instance", null)
  }

  @Test
  fun loadsThePageWithTheTokenCookieAndBridge() {
    assertEquals(url, shadowOf(webView).lastLoadedUrl)
    // The launch token is set as an access_token cookie on the base URL given in the intent.
    assertTrue(CookieManager.getInstance().getCookie("https://company.example/").contains("access_token=tok-1"))

    // Finishing the trusted page makes the activity evaluate its bridge script, which the shadow
    // records.
    shadowOf(webView).webViewClient.onPageFinished(webView, url)
    val js = JsContext.enter()
    try {
      val scope = js.initStandardObjects()
      // Rhino has no browser globals, so window and a silent console are defined before the bridge
      // script runs.
      js.evaluateString(scope, "var window = {}; var console = {log: function() {}};", "page", 1, null)
      js.evaluateString(scope, scripts.first { it.contains("getTokenResponse") }, "bridge", 1, null)
      // The bridge's getTokenResponse returns a JSON string whose access_token is the launch
      // token.
      val response = js.evaluateString(scope, "window.Android.getTokenResponse()", "call", 1, null)
      assertEquals("tok-1", JSONObject(response.toString()).getString("access_token"))
    } finally {
      // Every Context.enter needs a matching exit on the same thread, even when an assertion
      // fails.
      JsContext.exit()
    }
  }

  @Test
  fun aThirdPartyPageGetsNeitherTheTokenNorTheBridge() {
    // Scripts from the trusted start page are dropped so that only what the third-party page
    // received is checked.
    scripts.clear()
    webView.loadUrl("https://other.example/")
    shadowOf(webView).webViewClient.onPageFinished(webView, "https://other.example/")
    assertTrue(scripts.none { it.contains("tok-1") || it.contains("getTokenResponse") })
  }

  @Test
  fun tokenRefreshedFromMainDbReplacesTheCookie() {
    app.getDatabasePath("main.db").parentFile!!.mkdirs()
    SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("main.db"), null).use {
      it.execSQL("CREATE TABLE app_state (key TEXT PRIMARY KEY, value TEXT, encrypted INTEGER)")
      it.execSQL("INSERT INTO app_state VALUES ('common.login.token', '\"tok-2\"', 0)")
    }

    // Advancing the main looper clock by five minutes lets a timed token refresh fire. The loop
    // then idles and sleeps in 20 ms steps, up to 100 rounds (about 2 s), until a script carrying
    // tok-2 appears, because the refreshed value may land after the first idle.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
    for (i in 0 until 100) {
      shadowOf(Looper.getMainLooper()).idle()
      if (scripts.any { it.contains("tok-2") }) break
      Thread.sleep(20)
    }

    val cookie = CookieManager.getInstance().getCookie("https://company.example/")
    // The new token has to replace the old cookie value, not sit beside it. The cookie text
    // doubles as the failure message.
    assertTrue(cookie, cookie.contains("access_token=tok-2") && !cookie.contains("tok-1"))
  }

  @Test
  @Suppress("DEPRECATION")
  fun returningToTheSiteRootEndsWithSubmitted() {
    // Navigating to the site's /ranger path is consumed (true) and ends the activity with
    // RESULT_OK and the submit flag set.
    assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://www.company.example/ranger"))

    assertTrue(activity.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertTrue(shadowOf(activity).resultIntent.getBooleanExtra(CiceroneActivity.CICERONE_PAGE_SUBMIT, false))
  }

  @Test
  fun inspectionPhotoUploadGoesThroughTheInspectionCamera() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    var uploaded: List<Uri>? = null
    // An image chooser in open mode with capture off.
    val params = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("image/*")
      override fun isCaptureEnabled() = false
      override fun getTitle(): CharSequence? = null
      override fun getFilenameHint(): String? = null
      override fun createIntent() = Intent()
    }

    // Returning true means the activity handles the chooser. It starts Camera2InspectionActivity,
    // and the camera's result URI is passed to the WebView callback as the only upload.
    assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { uploaded = it?.toList() }, params))
    val camera = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Camera2InspectionActivity::class.java.name, camera.intent.component!!.className)
    val photo = Uri.parse("content://com.ixvivik.teslapros.provider/cicerone_pictures/IMG_1.jpg")
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().setData(photo))

    assertEquals(listOf(photo), uploaded)
  }

  @Test
  @Suppress("DEPRECATION")
  fun phoneAndMapLinksOpenTheirAppsAndIntakeTurnsLandscape() {
    // With CALL_PHONE granted, a tel: link is placed as ACTION_CALL. A geo: link opens with its
    // URI unchanged, and loading the intake path switches the activity to landscape.
    shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
    val client = shadowOf(webView).webViewClient

    assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
    assertEquals(Intent.ACTION_CALL to "tel:123", shadowOf(activity).nextStartedActivity.let { it.action to it.dataString })
    assertTrue(client.shouldOverrideUrlLoading(webView, "geo:1.5,2.5"))
    assertEquals("geo:1.5,2.5", shadowOf(activity).nextStartedActivity.dataString)
    client.shouldOverrideUrlLoading(webView, "https://x.company.example/inspection/intake?id=1")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
  }

  /**
   * A PermissionRequest for video capture that records whether it was granted, and with what, or
   * denied.
   */
  private class Request(private val origin: String) : PermissionRequest() {
    var granted: Array<String>? = null
    var denied = false

    override fun getOrigin(): Uri = Uri.parse(origin)
    override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
    override fun grant(resources: Array<String>) { granted = resources }
    override fun deny() { denied = true }
  }

  @Test
  fun mediaIsGrantedOnlyToTrustedOrigins() {
    val chrome = shadowOf(webView).webChromeClient
    val trusted = Request("https://x.company.example/").also { chrome.onPermissionRequest(it) }
    val other = Request("https://other.example/").also { chrome.onPermissionRequest(it) }

    // A trusted origin gets exactly the video capture resource it asked for. Any other origin is
    // denied and granted nothing.
    assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), trusted.granted?.toList())
    assertNull(other.granted)
    assertTrue(other.denied)
  }
}
