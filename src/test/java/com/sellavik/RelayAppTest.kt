package com.sellavik

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.ixvivik.one.testing.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RelayAppTest {
  @Test
  fun helloResolvesTheGreeting() {
    val module = RelayApp(ReactApplicationContext(RuntimeEnvironment.getApplication()))
    val promise = RecordingPromise()

    module.hello(Arguments.createMap(), promise)

    assertEquals("hello, world!", promise.value)
  }
}
