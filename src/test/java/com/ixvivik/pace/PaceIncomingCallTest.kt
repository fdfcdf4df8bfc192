/*
 * Drives incoming-call pushes end to end under Robolectric. FCM messages go through PaceFcmService
 * and JPush messages through a broadcast; the test then reads the events recorded on the React
 * context and the call notifications posted. setUp restores CallQueueManager's saved state,
 * creates the notification channel and wires a fresh PaceIncomingCallModule with a listener. Each
 * helper that delivers input idles the main looper, so the posted work runs before the assertions.
 * The tests cover ringing one call at a time, the 40-second miss, dropped pushes, restored state,
 * events held until a listener exists, and the foreground call screen.
 */
package com.ixvivik.pace

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.startup.InitializationProvider
import cn.jpush.android.api.JPushInterface
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.messaging.RemoteMessage
import com.ixvivik.one.testing.RecordingPromise
import com.ixvivik.pace.bridge.PaceIncomingCallModule
import com.ixvivik.pace.incoming.AppStateMonitor
import com.ixvivik.pace.incoming.CallNotificationHelper
import com.ixvivik.pace.incoming.CallQueueManager
import com.ixvivik.pace.incoming.IncomingCallActivity
import com.ixvivik.pace.push.JpushInitializer
import com.ixvivik.pace.push.PaceFcmService
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// CallQueueManager times calls by System.currentTimeMillis: instrumenting its package lets the looper clock drive it.
@Config(instrumentedPackages = ["com.ixvivik.pace.incoming"])
@RunWith(RobolectricTestRunner::class)
class PaceIncomingCallTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications = app.getSystemService(NotificationManager::class.java)
  /**
   * Rebuilt in setUp for every test, so events from one test never reach another test's
   * assertions.
   */
  private lateinit var react: ReactApplicationContext
  private lateinit var module: PaceIncomingCallModule

  @Before
  fun setUp() {
    CallQueueManager.restoreState(app) // nothing saved yet: no ringing call, empty queue
    CallNotificationHelper.createChannel(app)
    react = ReactApplicationContext(app)
    module = PaceIncomingCallModule(react)
    react.setNativeModules(listOf(module))
    // Until addListener the module holds events back (see
    // eventsSentBeforeAddListenerArriveAfterIt), so a listener is added before any test input.
    module.addListener("PaceIncomingCall")
    // Drops anything emitted while wiring, so events() lists only what the test itself causes.
    react.clearEmittedEvents()
  }

  /**
   * Builds a complete incoming_call payload whose fields all derive from uuid, matching what
   * ringing(uuid) expects; a non-null action, such as REMOVE, is added as one more field.
   */
  private fun fcm(uuid: String, action: String? = null) {
    val data = mutableMapOf("target" to "pace", "type" to "incoming_call", "uuid" to uuid, "roomName" to "room-$uuid",
      "callerName" to "Caller $uuid", "handle" to "+86 $uuid", "offerId" to "o-$uuid", "encryptedToken" to "t-$uuid",
      "function" to "video")
    if (action != null) data["action"] = action
    // A new service is built for each message so that its create() runs before onMessageReceived.
    val service = Robolectric.buildService(PaceFcmService::class.java).create().get()
    service.onMessageReceived(RemoteMessage.Builder("pace@fcm.googleapis.com").setData(data).build())
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Sends the raw JSON as a JPush custom message; setting the package makes the broadcast explicit
   * to this app.
   */
  private fun jpush(json: String) {
    app.sendBroadcast(Intent(JPushInterface.ACTION_RECEIVE_MESSAGE).setPackage(app.packageName)
      .putExtra(JPushInterface.EXTRA_MESSAGE, json))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Each recorded event becomes "name payload", so whole event lists compare as strings in the
   * order they were emitted.
   */
  private fun events() = react.getEmittedEvents().map { "${it.key} ${it.value}" }

  /**
   * The exact JSON the module emits when a call starts ringing: hasVideo and fromPushKit are the
   * string "0", and the room, offer, function and token sit under payload.
   */
  private fun ringing(uuid: String) = "PaceIncomingCall {\"callUUID\":\"$uuid\",\"handle\":\"+86 $uuid\"," +
    "\"localizedCallerName\":\"Caller $uuid\",\"hasVideo\":\"0\",\"fromPushKit\":\"0\",\"payload\":{\"roomName\":" +
    "\"room-$uuid\",\"offerId\":\"o-$uuid\",\"function\":\"video\",\"encryptedToken\":\"t-$uuid\"}}"

  private fun action(event: String, uuid: String) = "PaceCallAction {\"event\":\"$event\",\"callUUID\":\"$uuid\"}"

  /**
   * Gives null when no notification with the call's id is posted.
   */
  private fun notification(uuid: String) = shadowOf(notifications).getNotification(CallNotificationHelper.getNotificationId(uuid))

  /** Presses a button of the call's notification: 0 accept, 1 decline. */
  private fun press(uuid: String, button: Int) {
    notification(uuid).actions[button].actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun callsRingOneAtATimeThroughTheNotification() {
    fcm("a")
    fcm("b")
    assertEquals(listOf(ringing("a")), events())
    // The id is 20000 plus the sign-masked hash mod 10000, which keeps it in 20000..29999. For
    // "a", hashCode 97 gives 20097.
    assertEquals(20000 + ("a".hashCode() and 0x7FFFFFFF) % 10000, CallNotificationHelper.getNotificationId("a"))
    assertEquals("Caller a", notification("a").extras.getString("android.title"))
    // b waits behind a, so it has no notification yet.
    assertNull(notification("b"))

    // Declining a (button 1) ends it and lets b ring; accepting b (button 0) then removes b's
    // notification too.
    press("a", 1)
    assertNull(notification("a"))
    assertEquals("Caller b", notification("b").extras.getString("android.title"))
    press("b", 0)
    assertNull(notification("b"))
    assertEquals(listOf(ringing("a"), action("endCall", "a"), ringing("b"), action("answerCall", "b")), events())
  }

  @Test
  fun aCallLeftRingingPast40sIsMissed() {
    fcm("a")
    fcm("b")
    // Both calls arrive at the same looper time, so after 40 000 ms each one is exactly 40 s old.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40_000))
    assertEquals(listOf(ringing("a")), events()) // exactly 40 s old: still ringing
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
    assertEquals("Missed call", notification("a").extras.getString("android.title"))
    assertEquals("Missed call", notification("b").extras.getString("android.title")) // b's wait counts towards its 40 s
    // Only a rang, so only a reports missedCall to JS; b gets neither a ringing event nor an
    // action.
    assertEquals(listOf(ringing("a"), action("missedCall", "a")), events())
  }

  @Test
  fun repeatedAndIncompletePushesAreDropped() {
    fcm("a")
    // A second push for the same uuid must not ring again.
    fcm("a")
    // No uuid: dropped.
    jpush("""{"target":"pace","type":"incoming_call","roomName":"r"}""")
    // Repeats uuid a with no caller fields: also dropped.
    jpush("""{"target":"pace","type":"incoming_call","uuid":"a"}""")
    assertEquals(listOf(ringing("a")), events())

    jpush("""{"target":"pace","type":"incoming_call","uuid":"j","callerName":"Caller j","handle":"+86 j"}""")
    fcm("j", action = "REMOVE") // j waits behind a; the caller hangs up before it rings
    press("a", 1)
    // j never reaches JS because it was removed while still queued.
    assertEquals(listOf(ringing("a"), action("endCall", "a")), events())
    fcm("z", action = "REMOVE") // a call this side never knew still tells JS to end it
    assertEquals(action("endCall", "z"), events().last())

    // A message whose type is not incoming_call must be handed to expo-notifications.
    val chat = RemoteMessage.Builder("pace@fcm.googleapis.com").setData(mapOf("target" to "pace", "type" to "chat")).build()
    Robolectric.buildService(PaceFcmService::class.java).create().get().onMessageReceived(chat)
    assertEquals(chat, ExpoFirebaseMessagingService.getReceivedMessages().last()) // not a call: expo-notifications gets it
  }

  @Test
  fun restoredStateKeepsTheRingingCallAndTheQueue() {
    fcm("a")
    fcm("b")
    // Re-reading the saved state acts as a process restart, with a still ringing and b still
    // queued.
    CallQueueManager.restoreState(app)
    val restarted = ReactApplicationContext(app)
    val restartedModule = PaceIncomingCallModule(restarted)
    restarted.setNativeModules(listOf(restartedModule))
    restartedModule.addListener("PaceCallAction")
    press("a", 1)
    // The restarted context's list starts with a's ringing even though a rang before that context
    // existed, then a's end and b's ringing follow.
    assertEquals(listOf(ringing("a"), action("endCall", "a"), ringing("b")),
      restarted.getEmittedEvents().map { "${it.key} ${it.value}" })
  }

  @Test
  fun eventsSentBeforeAddListenerArriveAfterIt() {
    val starting = ReactApplicationContext(app)
    val startingModule = PaceIncomingCallModule(starting)
    val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    JpushInitializer.init(app)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("", JPushInterface.getRegistrationID(app)) // outside CN, JPush stays off
    // With the network country set to cn, the second init starts JPush.
    shadowOf(tm).setNetworkCountryIso("cn")
    JpushInitializer.init(app)
    fcm("a")
    // Both a's ringing and its end happen before the module is attached to its context.
    press("a", 1)
    starting.setNativeModules(listOf(startingModule))
    // Nothing is emitted yet: the module holds its events until addListener.
    assertEquals(emptyList<String>(), starting.getEmittedEvents())

    startingModule.addListener("PaceIncomingCall")
    val promise = RecordingPromise()
    // Asking for the registration id resolves the promise and also emits JPushTokenChanged with
    // that same id.
    startingModule.getJpushRegistrationId(promise)
    assertEquals(listOf(ringing("a"), "JPushTokenChanged ${promise.value}", action("endCall", "a")),
      starting.getEmittedEvents().map { "${it.key} ${it.value}" })
    assertTrue((promise.value as String).isNotEmpty())
  }

  @Test
  fun inTheForegroundTheCallRingsOnItsOwnScreen() {
    // Starting androidx.startup's provider runs its initializers as they run in the app.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    AppStateMonitor.init(app)
    // A plain activity is shown first so the app counts as foreground; every controller in shown
    // is torn down in finally.
    val shown = mutableListOf<ActivityController<out Activity>>(Robolectric.buildActivity(Activity::class.java).setup())
    // Takes the next started activity, checks that it is the call screen and builds it from that
    // same intent.
    fun screen(): IncomingCallActivity {
      val started = shadowOf(app).nextStartedActivity
      assertEquals(IncomingCallActivity::class.java.name, started.component?.className)
      return Robolectric.buildActivity(IncomingCallActivity::class.java, started).setup().also { shown.add(it) }.get()
    }
    try {
      fcm("a")
      // In the foreground no notification is posted; the call screen is started instead.
      assertNull(notification("a"))
      val first = screen()
      assertEquals("Caller a", first.findViewById<TextView>(R.id.tvCallerName).text.toString())
      first.findViewById<View>(R.id.btnAccept).performClick()
      assertTrue(first.isFinishing)

      fcm("b")
      val second = screen()
      fcm("b", action = "REMOVE") // the caller hangs up: the screen closes and the call is missed
      assertTrue(second.isFinishing)
      assertEquals("Missed call", notification("b").extras.getString("android.title"))
      assertEquals(listOf(ringing("a"), action("answerCall", "a"), ringing("b"), action("endCall", "b")), events())
    } finally {
      // Pausing, stopping and destroying every activity shown here takes the app back out of the
      // foreground before the next test.
      shown.forEach { it.pause().stop().destroy() }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // ProcessLifecycleOwner's ON_STOP comes late
    }
  }
}
