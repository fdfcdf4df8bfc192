package com.ixvivik.one

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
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
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Method
import java.security.Security
import java.time.Duration

/**
 * The JS side of the bridge, and no more: starts the app and MainActivity, then runs the calls of a text file
 * (-Dcalls=FILE), one a line, with the device stand-ins installed (the keystore, an ESP32): `Module.method [JSON args]`. Prints each promise's settlement, each synchronous
 * return and (through the event emitter) each event.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeRunner {

  @Test
  fun run() {
    val file = File(System.getProperty("calls") ?: "../src/test/resources/bridge/calls.txt")
    Security.addProvider(AndroidKeyStoreProvider())
    for (host in listOf("valtevio.siteControllerHost", "valtevio.remoteMeterHost")) {
      if (System.getProperty(host) == null) System.setProperty(host, "127.0.0.1")
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    powerOnEspDevice()
    val context = (RuntimeEnvironment.getApplication() as ReactApplication)
      .reactNativeHost.reactInstanceManager.currentReactContext!!
    val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    println("MainActivity ${activity.lifecycle.currentState}; audio mode ${audio.mode}; " +
      "app version ${ISTPendingSession.getInstance().appVersionName} (${ISTPendingSession.getInstance().appVersionCode})")
    println("started ${context.nativeModules.map { it.name }.sorted()}")
    for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      val call = line.substringBefore(' ')
      val args = JSONArray(line.substringAfter(' ', "[]"))
      println("> $line")
      val module = context.getNativeModule(call.substringBefore('.'))
      val method = module?.javaClass?.methods?.firstOrNull {
        it.name == call.substringAfter('.') && (it.isAnnotationPresent(ReactMethod::class.java) || it.name == "getConstants")
      }
      if (module == null || method == null) {
        println("error: no such module or method: $call")
        continue
      }
      try {
        invoke(module, method, args)
      } catch (e: Exception) {
        println("error: ${(e.cause ?: e)}")
      }
    }
  }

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
    val values = method.parameterTypes.map { type ->
      if (type == Promise::class.java) promise else convert(args.opt(next++), type)
    }
    val result = method.invoke(module, *values.toTypedArray())
    if (method.returnType != Void.TYPE) println("return ${json(result)}")
    val deadline = System.currentTimeMillis() + 5000
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      if (settled || Promise::class.java !in method.parameterTypes) break
      Thread.sleep(5)
    } while (System.currentTimeMillis() < deadline)
  }

  /** An ESP32 in provisioning mode, near the phone: "PROV_a1", PoP abcd1234, able to join "Home" / "pw-home-1". */
  private fun powerOnEspDevice() {
    val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    shadowOf(adapter).setEnabled(true)
    val esp = adapter.getRemoteDevice("24:0A:C4:00:00:01")
    shadowOf(esp).setName("PROV_a1")
    shadowOf(esp).setGattConnectionInterceptor { gatt ->
      Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(esp.address) }
    }
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(esp, null, -50, 0))
    SimulatedEsp32.powerOn(
      esp.address,
      SimulatedEsp32(listOf("wifi_scan"), "abcd1234", listOf(WiFiAccessPoint("Home", -40)), "Home", "pw-home-1")
    )
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null || value == JSONObject.NULL -> null
    type == ReadableMap::class.java -> Arguments.makeNativeMap(plain(value) as Map<String, *>)
    type == ReadableArray::class.java -> Arguments.makeNativeArray(plain(value) as List<*>)
    type == Int::class.java || type == Integer::class.java -> (value as Number).toInt()
    type == Double::class.java || type == java.lang.Double::class.java -> (value as Number).toDouble()
    type == Boolean::class.java || type == java.lang.Boolean::class.java -> value as Boolean
    else -> value
  }

  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }

  private fun json(value: Any?): String = when (value) {
    is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
    is ReadableArray -> JSONArray(value.toArrayList()).toString()
    is Map<*, *> -> JSONObject(value).toString()
    is String -> JSONObject.quote(value)
    else -> value.toString()
  }
}
