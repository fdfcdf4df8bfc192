package com.valtevio

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.ixvivik.one.testing.RecordingPromise
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The gateway is an HTTPS server on 127.0.0.1 whose certificate is issued by a test root CA from res/raw. */
@RunWith(RobolectricTestRunner::class)
class ValteVioModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val server = MockWebServer()
  private lateinit var module: ValteVioModule

  @Before
  fun setUp() {
    System.setProperty("valtevio.siteControllerHost", "127.0.0.1")
    System.setProperty("valtevio.remoteMeterHost", "127.0.0.1")
    module = ValteVioModule(ReactApplicationContext(context))
    val rootPem = context.resources.openRawResource(R.raw.tesla_product_gen3_root_ca).reader().readText()
    val keyPem = javaClass.getResource("tesla_product_gen3_root_ca.key.pem")!!.readText()
    val leaf = HeldCertificate.Builder().commonName("gateway.test").signedBy(HeldCertificate.decode(rootPem + keyPem)).build()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf).build().sslSocketFactory(), false)
    server.start(InetAddress.getByName("127.0.0.1"), 0)
  }

  @After
  fun tearDown() {
    server.shutdown()
    System.clearProperty("valtevio.siteControllerHost")
    System.clearProperty("valtevio.remoteMeterHost")
  }

  private fun url(path: String) = "https://127.0.0.1:${server.port}$path"

  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    assertTrue(condition())
  }

  private fun RecordingPromise.await() = apply { waitFor { settled } }

  private fun request(hostname: String, caCert: String = "TESLA_PRODUCT_GEN3") = RecordingPromise().also {
    module.request(
      Arguments.makeNativeMap(
        mapOf(
          "url" to url("/api"), "method" to "POST", "hostname" to hostname,
          "body" to Base64.encodeToString("ping".toByteArray(), Base64.NO_WRAP), "caCerts" to listOf(caCert)
        )
      ),
      it
    )
  }.await()

  @Test
  fun requestTrustsThePinnedRootAndChecksTheLeafCommonName() {
    server.enqueue(MockResponse().setBody("pong"))

    val promise = request("gateway.test")

    assertEquals("pong", String(Base64.decode(promise.value as String, Base64.NO_WRAP)))
    assertEquals("ping", server.takeRequest().body.readUtf8())

    val wrongName = request("other.test")
    assertEquals("rejected", wrongName.code)
    assertTrue(wrongName.message!!.startsWith("HTTPS hostname wrong"))
    val otherRoot = request("gateway.test", "TESLA_ENERGY_GEN2_ENG")
    assertEquals("ssl_handshake_error", otherRoot.code)
    assertEquals(1, server.requestCount)
  }

  @Test
  fun legacyRequestLogsInFirstAndSettlesAnEmptyReply() {
    server.enqueue(MockResponse().addHeader("Set-Cookie", "session=abc; Path=/"))
    server.enqueue(MockResponse().setBody("""{"ok":true}"""))
    server.enqueue(MockResponse())
    val options = mapOf("url" to url("/status"), "loginUrl" to url("/login"), "wifiPassword" to "pw", "body" to "{}")

    val first = RecordingPromise().also { module.legacyRequest(Arguments.makeNativeMap(options), it) }.await()
    val empty = RecordingPromise().also { module.legacyRequest(Arguments.makeNativeMap(options), it) }.await()

    val login = server.takeRequest()
    assertEquals("/login", login.path)
    assertEquals("pw", JSONObject(login.body.readUtf8()).getString("password"))
    assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
    assertEquals("""{"statusCode":200,"responseBody":"{\"ok\":true}"}""", first.value)
    assertEquals("""{"statusCode":200}""", empty.value)
  }

  private fun upload(size: Int): File {
    val file = File.createTempFile("package", ".bin").apply { writeBytes(ByteArray(size) { it.toByte() }); deleteOnExit() }
    val promise = RecordingPromise()
    module.uploadFile(file.path, url("/upload"), "sig-1", Arguments.createMap(), promise)
    assertTrue(promise.settled)
    return file
  }

  private fun state(read: (RecordingPromise) -> Unit): ReadableMap? = RecordingPromise().also(read).value as ReadableMap?

  @Test
  fun uploadFileReportsProgressUntilTheGatewayAnswers() {
    val received = CountDownLatch(1)
    val release = CountDownLatch(1)
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        received.countDown()
        release.await(10, TimeUnit.SECONDS)
        return MockResponse()
      }
    }

    val file = upload(3000)

    assertTrue(received.await(10, TimeUnit.SECONDS))
    waitFor { state(module::getUploadProgress)?.toHashMap()?.get("bytesWritten") == file.length().toDouble() }
    assertEquals("sig-1", state(module::getUploadProgress)!!.getString("packageSignature"))
    release.countDown()
    waitFor { state(module::getUploadProgress) == null }
    assertEquals(null, state(module::getLastUploadError))
    val put = server.takeRequest()
    assertEquals("PUT", put.method)
    assertEquals(3000L, put.bodySize)
  }

  @Test
  fun failedUploadIsTheLastUploadError() {
    server.enqueue(MockResponse().setResponseCode(500))

    upload(10)

    waitFor { state(module::getLastUploadError) != null }
    val error = state(module::getLastUploadError)!!
    assertEquals("sig-1", error.getString("packageSignature"))
    assertEquals("unexpected status code 500", error.getString("error"))
  }
}
