/*
 * Boots the app with simulated devices around it and replays a script of bridge calls against the
 * live React context, printing what happens instead of asserting it. Setup order matters. The
 * package signature, Bluetooth LE feature, location, permission prompts and the bound BLE service
 * are prepared before MainActivity starts; the ESP32 and the access cloud with its reader and
 * badge writer come after. Each script line is resolved by reflection to a public method of a
 * registered module and called with converted JSON arguments. The main looper is then idled until
 * the promise settles or a time limit passes.
 */
package com.ixvivik.one

import accesscloud.AccessCloudStandIn
import accessreader.BadgeWriterReader
import accessreader.SimulatedReader
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.location.LocationManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.espressif.provisioning.SimulatedEsp32
import com.espressif.provisioning.WiFiAccessPoint
import androidkeystore.AndroidKeyStoreProvider
import com.common.ISTPendingSession
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.mellarel.security.mobileaccess.BleBackgroundService
import com.mellarel.security.mobileaccess.ReaderAir
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Method
import java.security.Security
import java.time.Duration
import java.util.Base64
import java.util.UUID

/**
 * The JS side of the bridge, and no more: starts the app and MainActivity, then runs the calls of a text file
 * (-Dcalls=FILE), one a line, with the device stand-ins installed (the keystore, an ESP32, the phone's part and the
 * badge's site): `Module.method [JSON args]`, or `wait EVENT` for the app's next such event. Prints each promise's
 * settlement, each synchronous return and (through the event emitter) each event.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeRunner {
  private companion object {
    /**
     * The same facility number goes into the invitation and into the reader, so the invited
     * credential belongs to the reader's site.
     */
    const val FACILITY = 705
  }

  @Test
  fun run() {
    // Without the calls property the path is relative to the working directory the tests run in.
    val file = File(System.getProperty("calls") ?: "../src/test/resources/bridge/calls.txt")
    // Added process-wide before the app starts, so the app's keystore lookups find this provider.
    Security.addProvider(AndroidKeyStoreProvider())
    // Each host property is only defaulted to loopback when it has not already been set on the
    // command line.
    for (host in listOf("valtevio.siteControllerHost", "valtevio.remoteMeterHost")) {
      if (System.getProperty(host) == null) System.setProperty(host, "127.0.0.1")
    }
    setUpPhone(RuntimeEnvironment.getApplication())
    // The activity starts only after setUpPhone, so its permission requests and service binding
    // meet the prepared behaviour.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    powerOnEspDevice()
    val cloud = AccessCloudStandIn.start()
    val invitation = cloud.invite("welcome", FACILITY, "Head office", false, null)
    // openSite installs the cloud's registration callback, so it must run before any script line
    // can register a credential.
    val (reader, writer) = openSite(cloud)
    // setup() has already created the React context. The !! stops the run if it has not.
    val context = (RuntimeEnvironment.getApplication() as ReactApplication)
      .reactNativeHost.reactInstanceManager.currentReactContext!!
    val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    println("MainActivity ${activity.lifecycle.currentState}; audio mode ${audio.mode}; " +
      "app version ${ISTPendingSession.getInstance().appVersionName} (${ISTPendingSession.getInstance().appVersionCode})")
    println("started ${context.nativeModules.map { it.name }.sorted()}")
    // The {invitation} placeholder is replaced by the invitation the cloud issued. Blank lines and
    // lines starting with # are skipped.
    for (line in file.readLines().map { it.trim().replace("{invitation}", invitation) }
        .filter { it.isNotEmpty() && !it.startsWith("#") }) {
      val call = line.substringBefore(' ')
      println("> $line")
      if (call == "wait") {
        // Only events emitted after this point count. A wait that sees nothing within 10 s simply
        // moves on to the next line.
        val seen = context.emittedEvents.size
        idleUntil(10000) { context.emittedEvents.drop(seen).any { it.key == line.substringAfter(' ') } }
        continue
      }
      // A line with no space has no arguments, so it defaults to an empty JSON array.
      val args = JSONArray(line.substringAfter(' ', "[]"))
      val module = context.getNativeModule(call.substringBefore('.'))
      // Takes the first public method with that name that is a @ReactMethod or getConstants.
      // Overloaded names resolve to whichever comes first.
      val method = module?.javaClass?.methods?.firstOrNull {
        it.name == call.substringAfter('.') && (it.isAnnotationPresent(ReactMethod::class.java) || it.name == "getConstants")
      }
      if (module == null || method == null) {
        println("error: no such module or method: $call")
        continue
      }
      try {
        // Reflection wraps the method's own exception, so the cause is printed when there is one.
        invoke(module, method, args)
      } catch (e: Exception) {
        println("error: ${(e.cause ?: e)}")
      }
    }
    // Each write the badge writer received is printed as lowercase hex.
    println("site: ${reader.decisions} at Front door, actions performed ${reader.performedActions}; badge writer got " +
      writer.written.map { bytes -> bytes.joinToString("") { "%02x".format(it) } })
    cloud.close()
  }

  /**
   * Calls one module method with a Promise that prints its settlement and marks it settled. It
   * then idles the main looper for a limit that depends on the method's signature.
   */
  private fun invoke(module: NativeModule, method: Method, args: JSONArray) {
    var settled = false
    val promise = object : Promise {
      override fun resolve(value: Any?) = settle("resolve ${json(value)}")
      override fun reject(code: String?, message: String?) = settle("reject $code $message")
      override fun reject(code: String?, message: String?, throwable: Throwable?) = settle("reject $code $message")
      override fun reject(code: String?, throwable: Throwable?) = settle("reject $code ${throwable?.message}")
      override fun reject(throwable: Throwable?) = settle("reject ${throwable?.message}")
      private fun settle(text: String) {
        println(text)
        settled = true
      }
    }
    var next = 0
    // Promise parameters receive the recording promise. Every other parameter takes the next JSON
    // argument in order, and a missing argument becomes null through opt.
    val values = method.parameterTypes.map { type ->
      if (type == Promise::class.java) promise else convert(args.opt(next++), type)
    }
    val result = method.invoke(module, *values.toTypedArray())
    // Void.TYPE marks a void method, so only methods with a return value print it. The limit below
    // is 5 s with a promise, 2 s for a void call and 0 for a plain return, and a zero limit still
    // idles once.
    if (method.returnType != Void.TYPE) println("return ${json(result)}")
    // A promise is awaited; a call that answers only through events has 2 s to do so.
    idleUntil(if (Promise::class.java in method.parameterTypes) 5000 else if (method.returnType == Void.TYPE) 2000 else 0) { settled }
  }

  /** Runs the main looper until done or for at most the given milliseconds. */
  private fun idleUntil(milliseconds: Long, done: () -> Boolean) {
    // The check comes after the first slice, so even a zero limit advances the looper clock by 20
    // ms. Each round also sleeps 5 ms of real time so work on other threads can post back before
    // the next check.
    val deadline = System.currentTimeMillis() + milliseconds
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      if (done()) break
      Thread.sleep(5)
    } while (System.currentTimeMillis() < deadline)
  }

  /**
   * The phone: the installed app's signing certificate, Bluetooth LE, location on, the user allowing each permission
   * the app asks for, and Android binding the app's BLE service.
   */
  private fun setUpPhone(app: Application) {
    // Edits the package manager's own record for the app, so later signature queries see these
    // values.
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    info.signatures = arrayOf(Signature("30820100a003020102"))
    // SigningInfo is built by reflection and given the same signatures as the package info.
    info.signingInfo = ReflectionHelpers.callConstructor(SigningInfo::class.java)
    shadowOf(info.signingInfo).setSignatures(info.signatures)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    // Replaces ActivityCompat's permission prompts: every requested permission is granted and
    // reported back at once. Returning true tells ActivityCompat the request was handled.
    ActivityCompat.setPermissionCompatDelegate(object : ActivityCompat.PermissionCompatDelegate {
      override fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int): Boolean {
        println("permission prompt ${permissions.toList()}: allowed")
        shadowOf(app).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(requestCode, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
        return true
      }

      // Activity results are left to the normal path.
      override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = false
    })
    // The service's binder is registered for bindService on its component before the service is
    // created.
    val service = Robolectric.buildService(BleBackgroundService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BleBackgroundService::class.java),
      service.get().onBind(Intent()))
    service.create()
  }

  /**
   * The site: the access cloud, trusted by this JVM; the mobile reader "Front door" (AA:BB:CC:DD:EE:02, action 40
   * "Gate"), which enrols each credential the cloud registers, the cloud sending each of them a Salto key for the lock;
   * an RFIDeas badge writer (AA:BB:CC:DD:EE:03).
   */
  private fun openSite(cloud: AccessCloudStandIn): Pair<SimulatedReader, BadgeWriterReader> {
    // Sets the JVM's default trust store to the cloud's own store, so the app's HTTPS calls to it
    // verify.
    System.setProperty("javax.net.ssl.trustStore", cloud.trustStore().path)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    val app = RuntimeEnvironment.getApplication()
    val air = ReaderAir(app)
    val reader = air.reader("AA:BB:CC:DD:EE:02", "Front door", FACILITY)
    reader.addAction(40, "Gate")
    // Beyond the reader's automatic-access range: only requests open it.
    reader.setRssi(-50)
    air.startAdvertising(reader)
    cloud.onRegistered { credential ->
      cloud.addSaltoKey(credential.id, UUID.randomUUID(), "Store room", "020102AABB")
      Handler(Looper.getMainLooper()).post { reader.register(Base64.getDecoder().decode(credential.id), credential.publicKey, credential.secondFactorKey) }
    }
    val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:03")
    val writer = BadgeWriterReader(device, -40)
    // On each GATT connection the writer's service becomes discoverable and the connection is
    // reported.
    shadowOf(device).setGattConnectionInterceptor { gatt ->
      shadowOf(gatt).addDiscoverableService(writer.gattService())
      shadowOf(gatt).notifyConnection(device.address)
    }
    // Makes the badge writer appear in BLE scans.
    shadowOf(adapter.bluetoothLeScanner).addScanResult(writer.advertisement())
    return reader to writer
  }

  /** An ESP32 in provisioning mode, near the phone: "PROV_a1", PoP abcd1234, able to join "Home" / "pw-home-1". */
  private fun powerOnEspDevice() {
    val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    shadowOf(adapter).setEnabled(true)
    val esp = adapter.getRemoteDevice("24:0A:C4:00:00:01")
    shadowOf(esp).setName("PROV_a1")
    // The connection is reported in a posted task, so it lands on a later idle of the main looper,
    // not inside connect.
    shadowOf(esp).setGattConnectionInterceptor { gatt ->
      Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(esp.address) }
    }
    // The ESP32 appears in BLE scans under the name set above.
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(esp, null, -50, 0))
    SimulatedEsp32.powerOn(
      esp.address,
      SimulatedEsp32(listOf("wifi_scan"), "abcd1234", listOf(WiFiAccessPoint("Home", -40)), "Home", "pw-home-1")
    )
  }

  /**
   * Turns one JSON argument into the parameter's type. JSON null becomes null. Objects and arrays
   * become bridge maps and arrays via plain. Numbers are narrowed to the parameter, so 2.0 for an
   * Int becomes 2 and 1.5 becomes 1. Anything else passes through unchanged.
   */
  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null || value == JSONObject.NULL -> null
    type == ReadableMap::class.java -> Arguments.makeNativeMap(plain(value) as Map<String, *>)
    type == ReadableArray::class.java -> Arguments.makeNativeArray(plain(value) as List<*>)
    type == Int::class.java || type == Integer::class.java -> (value as Number).toInt()
    type == Double::class.java || type == java.lang.Double::class.java -> (value as Number).toDouble()
    type == Boolean::class.java || type == java.lang.Boolean::class.java -> value as Boolean
    else -> value
  }

  /**
   * Recursively unwraps JSON objects and arrays into Kotlin maps and lists, with JSON null as
   * null, for Arguments to copy.
   */
  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }

  /**
   * Formats a value for printing: bridge maps and arrays as JSON, strings quoted, and everything
   * else by toString, which prints null as "null".
   */
  private fun json(value: Any?): String = when (value) {
    is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
    is ReadableArray -> JSONArray(value.toArrayList()).toString()
    is Map<*, *> -> JSONObject(value).toString()
    is String -> JSONObject.quote(value)
    else -> value.toString()
  }
}
