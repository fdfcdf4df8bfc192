package com.ixvivik.one.useragent

import android.os.Build
import com.ixvivik.one.BuildConfig
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class UserAgentClientFactoryTest {
  @Test
  fun clientSendsTheAppUserAgent() {
    MockWebServer().use { server ->
      server.enqueue(MockResponse().setBody("ok"))
      // Port 0 lets the OS pick a free port, which server.url then carries.
      server.start(InetAddress.getByName("127.0.0.1"), 0)
      val client = UserAgentClientFactory(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toString())
        .createNewNetworkModuleClient()

      // close() releases the response; the body is never read.
      client.newCall(Request.Builder().url(server.url("/")).build()).execute().close()

      // Expected shape: id/versionName (build: versionCode; device: model; OS: Android release),
      // with the device part taken from Robolectric's Build values.
      assertEquals(
        "com.ixvivik.teslapros/26.7.0 (build: 3070; device: ${Build.MODEL}; OS: Android ${Build.VERSION.RELEASE})",
        server.takeRequest().getHeader("User-Agent")
      )
    }
  }
}
