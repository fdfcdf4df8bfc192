/*
 * Tests the camera permission worker and the permission workflow against a fake launcher that only
 * records the permissions it is asked for. Tracking events are read back from the cache under
 * "inq_1". A granted permission emits Success without launching anything. A missing one launches
 * the request and waits for the answer fed in through onRequestPermissionResult. A granted
 * location permission with device location switched off ends the workflow as not granted and logs
 * a denied event.
 */
package com.jalrador.sdk2.inquiry.permissions

import android.Manifest
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import com.jalrador.sdk2.inquiry.launchers.RequestPermissionResult
import com.jalrador.sdk2.inquiry.launchers.onRequestPermissionResult
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsCache
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLoggerImpl
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import com.squareup.workflow1.renderWorkflowIn
import android.location.LocationManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionRequestWorkerTest {
  private val context = RuntimeEnvironment.getApplication()
  private val cache = TrackingEventsCache()
  /**
   * The logger is enabled so that events reach the cache, and its id "inq_1" is the key the tests
   * read the cache with.
   */
  private val logger = TrackingEventsLoggerImpl(context, cache, Moshi.Builder().build(), "inq_1").apply { setIsEnabled(true) }
  private val launched = mutableListOf<String>()
  /**
   * The launcher never shows any UI, so every user answer has to be delivered by the test itself.
   */
  private val launcher = object : ActivityResultLauncher<String>() {
    override fun launch(input: String, options: ActivityOptionsCompat?) {
      launched += input
    }
    override fun unregister() {}
    override fun getContract() = ActivityResultContracts.RequestPermission()
  }
  private val worker = PermissionRequestWorker.Factory(context, launcher, logger).create(Permission.Camera)

  @Test
  fun grantedPermissionEmitsSuccessWithoutLaunching() = runBlocking {
    shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
    // toList returns only once the flow completes, so this also shows the worker ends after its
    // single Success.
    assertEquals(listOf(PermissionRequestWorker.Output.Success), worker.run().toList())
    assertEquals(emptyList<String>(), launched)
    // Even without a launch, exactly one event is logged, with the action "requested".
    assertEquals("""{"type":"android.permission.CAMERA","action":"requested"}""", cache.get("inq_1").single().json)
  }

  @Test
  fun missingPermissionIsRequestedAndAnsweredByTheUser() = runBlocking {
    // The same worker runs twice, first denied and then granted, to check both outputs.
    for (answer in listOf(false, true)) {
      // Collected on the Default dispatcher, so the worker can suspend for the answer while the
      // test thread supplies it.
      val result = async(Dispatchers.Default) { worker.run().first() }
      // Waits until the worker has subscribed to the shared result flow, so the answer is sent
      // only once the worker is listening for it.
      withTimeout(5000) { (RequestPermissionResult() as MutableSharedFlow<Boolean>).subscriptionCount.first { it > 0 } }
      onRequestPermissionResult(answer)
      val expected = if (answer) PermissionRequestWorker.Output.Success else PermissionRequestWorker.Output.Denied
      assertEquals(expected, withTimeout(5000) { result.await() })
    }
    // Each of the two runs launched the camera request once.
    assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.CAMERA), launched)
    // Two events are logged across the two runs.
    assertEquals(2, cache.get("inq_1").size)
  }

  @Test
  fun grantedLocationCountsOnlyWithTheDeviceLocationSwitchedOn() = runBlocking {
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // The location permission is granted, but the device's location setting is off.
    shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
    val factory = PermissionRequestWorker.Factory(context, launcher, logger)
    val workflow = PermissionRequestWorkflow(context, factory, DeviceFeatureRequestWorkflow(context), logger)
    val output = CompletableDeferred<PermissionRequestWorkflow.Output>()
    val scope = CoroutineScope(Dispatchers.Default)
    // Runs the workflow in its own scope with Location as props; its first output completes the
    // deferred.
    renderWorkflowIn(workflow, scope, kotlinx.coroutines.flow.MutableStateFlow(Permission.Location)) { output.complete(it) }
    // The output reports the location permission as not granted, even though the permission itself
    // is granted.
    assertEquals(PermissionRequestWorkflow.Output(Permission.Location, false), withTimeout(5000) { output.await() })
    // Cancelling the scope stops the workflow runtime, so it does not outlive the test.
    scope.cancel()
    // The latest event records the action "denied".
    assertEquals("""{"type":"android.permission.ACCESS_FINE_LOCATION","action":"denied"}""", cache.get("inq_1").last().json)
  }
}
