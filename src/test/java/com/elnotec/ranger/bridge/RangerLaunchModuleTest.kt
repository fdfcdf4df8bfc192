/*
 * Robolectric tests for RangerLaunchModule, run against a ReactApplicationContext whose current
 * activity is a plain Activity and whose only native module is the module under test. Calls that
 * start other activities are checked on the shadow activity's queue of started intents. Their
 * answers are fed back through context.onActivityResult with the request code the module used, and
 * the test then reads the promise or the last emitted event. Package-manager shadows install or
 * leave out the apps the module probes for, and a FileProvider is created on demand for the photo
 * tests.
 */
package com.elnotec.ranger.bridge

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.elnotec.ranger.ui.component.cicerone.CiceroneActivity
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.ixvivik.one.testing.RecordingPromise
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class RangerLaunchModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val context = ReactApplicationContext(RuntimeEnvironment.getApplication()).apply { setCurrentActivity(activity) }
  private val module = RangerLaunchModule(context).also { context.setNativeModules(listOf(it)) }

  /**
   * Returns the newest event as its name paired with its payload converted to a plain HashMap, so
   * it compares equal to a Kotlin mapOf.
   */
  private fun lastEvent() = context.emittedEvents.last().let { it.key to (it.value as ReadableMap).toHashMap() }

  @Test
  fun universalLinkIsForwardedAsDeepLinkEvent() {
    module.handleUniversalLink("https://x/y")

    assertEquals("initiateDeepLink" to mapOf("url" to "https://x/y"), lastEvent())
  }

  @Test
  fun trustedHttpsPageStartsCiceroneAndItsSubmitComesBackAsEvent() {
    // The token set here travels as the accessToken extra on the launch intent, next to the page
    // URL and its type.
    module.setAccessToken("tok")
    module.openCiceronePage("https://x.company.example/inspection?id=1", "DAMAGE_REPORT")

    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(CiceroneActivity::class.java.name, started.intent.component!!.className)
    assertEquals("https://x.company.example/inspection?id=1", started.intent.getStringExtra("url"))
    assertEquals("DAMAGE_REPORT", started.intent.getStringExtra("ciceroneType"))
    assertEquals("tok", started.intent.getStringExtra("accessToken"))

    // Sending the result back with the same request code and the submit extra set to true becomes
    // a ciceroneComplete event with submitted true.
    context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK,
      Intent().putExtra(CiceroneActivity.CICERONE_PAGE_SUBMIT, true))
    assertEquals("nativeActivityResult" to mapOf("type" to "ciceroneComplete", "submitted" to true), lastEvent())
  }

  @Test
  fun untrustedOrPlainHttpPageStartsNothing() {
    // The first host contains the trusted domain only as labels ahead of a different suffix, and
    // the second uses plain http. Neither may start an activity, so the queue stays empty.
    module.openCiceronePage("https://company.example.evil.test/p", null)
    module.openCiceronePage("http://x.company.example/p", null)

    assertNull(shadowOf(activity).nextStartedActivityForResult)
  }

  @Test
  fun qrScannerResultComesBackAsEvent() {
    module.openQRScanner("Scan the VIN")
    val started = shadowOf(activity).nextStartedActivityForResult

    context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, Intent().putExtra("result_text", "ABC"))

    assertEquals("nativeActivityResult" to mapOf("type" to "qrScanResult", "result" to "ABC"), lastEvent())
  }

  @Test
  fun wazeIsReportedAndOpenedOnlyWhenInstalled() {
    // With no current activity the module still resolves, reporting waze as absent.
    context.setCurrentActivity(null)
    val noActivity = RecordingPromise().also { module.getInstalledMaps(it) }
    assertEquals(false, (noActivity.value as ReadableMap).getBoolean("waze"))
    context.setCurrentActivity(activity)
    val before = RecordingPromise().also { module.getInstalledMaps(it) }
    assertEquals(false, (before.value as ReadableMap).getBoolean("waze"))

    val waze = ComponentName("com.waze", "com.waze.FreeMapAppActivity")
    // After this setup the same query reports waze as true, while the other three keys stay false.
    shadowOf(activity.packageManager).apply {
      installPackage(PackageInfo().apply { packageName = "com.waze" })
      addActivityIfNotPresent(waze)
      addIntentFilterForActivity(waze, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("waze")
      })
    }
    val after = RecordingPromise().also { module.getInstalledMaps(it) }
    // Compared as a string, so the key order of the returned map matters as well as the values.
    assertEquals("""{"baiduMap":false,"autoNavi":false,"googleMap":false,"waze":true}""", after.value.toString())

    val opened = RecordingPromise().also { module.openNavigation("waze", "Home", 1.5, 2.5, it) }
    assertEquals(true, opened.value)
    // Latitude and longitude fill the ll parameter in that order, followed by navigate=yes.
    assertEquals("waze://?ll=1.5,2.5&navigate=yes", shadowOf(activity).nextStartedActivity.dataString)

    val missing = RecordingPromise().also { module.openNavigation("googleMap", "Home", 1.5, 2.5, it) }
    // A map app that is not installed rejects with MAP_NOT_AVAILABLE instead of starting anything.
    assertEquals("MAP_NOT_AVAILABLE", missing.code)
  }

  @Test
  fun vehicleOpsOpensTheServiceAppOnTheVin() {
    // Here the test only installs the package. The VIN is appended to the path of the launch URI,
    // and the intent is pinned to that package.
    shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.elnotec.serviceapp" })

    module.navigateToVehicleOps("VIN1")

    val opened = shadowOf(activity).nextStartedActivity
    assertEquals("com.elnotec.serviceapp", opened.`package`)
    assertEquals("tesla-service://eng_fleet_list_screen/VIN1", opened.dataString)
  }

  /**
   * FileProvider refuses to attach unless grantUriPermissions is true. The authority has to match
   * the one the module uses to build file URIs.
   */
  private fun setUpFileProvider() {
    Robolectric.buildContentProvider(FileProvider::class.java)
      .create(ProviderInfo().apply { authority = "com.ixvivik.teslapros.provider"; grantUriPermissions = true })
  }

  @Test
  fun photoLeftByAReplacedCaptureIsDeleted() {
    setUpFileProvider()
    val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
    shadowOf(activity.packageManager).apply {
      addActivityIfNotPresent(camera)
      addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }
    // The capture intent carries an EXTRA_OUTPUT provider URI. Writing through it creates the
    // single file under Pictures/Ranger.
    val first = RecordingPromise().also { module.openCameraCapture("photo", it) }
    val output = shadowOf(activity).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
    val dir = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Ranger")
    assertEquals(1, dir.list()!!.size)

    // Starting the gallery picker while the capture is still pending rejects that capture with
    // E_CANCELLED and deletes the file it left behind.
    module.openGalleryPicker("photo", RecordingPromise())

    assertEquals("E_CANCELLED", first.code)
    assertEquals(0, dir.list()!!.size)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.LEGACY)
  fun pickedPhotoIsScaledToAtMost1920AndCancelRejects() {
    val dir = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Ranger").apply { mkdirs() }
    val photo = File(dir, "big.jpg")
    // The source is 4000 by 3000. Scaling the longer side to 1920 gives a factor of 0.48, so the
    // height becomes 3000 × 0.48 = 1440.
    ImageIO.write(BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", photo)
    setUpFileProvider()
    val uri = FileProvider.getUriForFile(activity, "com.ixvivik.teslapros.provider", photo)

    val picked = RecordingPromise().also { module.openGalleryPicker("photo", it) }
    val request = shadowOf(activity).nextStartedActivityForResult
    context.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, Intent().setData(uri))

    val result = picked.value as ReadableMap
    assertEquals(1920, result.toHashMap()["width"])
    assertEquals(1440, result.toHashMap()["height"])
    val jpeg = android.util.Base64.decode(result.getString("base64"), android.util.Base64.DEFAULT)
    // The decoded payload starts with the JPEG start-of-image bytes FF D8.
    assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())

    val cancelled = RecordingPromise().also { module.openGalleryPicker("photo", it) }
    // The cancellation is sent with the first picker's request code, so the picker uses the same
    // request code on every call. RESULT_CANCELED rejects with E_PICKER_CANCELLED.
    context.onActivityResult(activity, request.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals("E_PICKER_CANCELLED", cancelled.code)
  }
}
