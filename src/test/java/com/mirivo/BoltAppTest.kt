package com.mirivo

import android.content.Context
import android.os.PowerManager
import com.common.TAppDb
import com.facebook.react.bridge.ReactApplicationContext
import com.ixvivik.one.testing.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoltAppTest {
  private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())

  @Test
  fun logTestWritesALogRow() {
    val db = TAppDb(context)
    db.open(null)
    try {
      db.query("create table log_messages (id, _status, created_at, message, extra)", arrayOf())
      val promise = RecordingPromise()

      BoltApp(context).logTest("m", "e", promise)

      assertTrue(promise.settled)
      assertEquals(null, promise.code)
      val rows = db.query("select _status, message, extra, length(id) as idLength from log_messages", arrayOf())
      assertEquals(listOf(mapOf("_status" to "created", "message" to "m", "extra" to "e", "idLength" to 16)), rows)
    } finally {
      db.onHostDestroy()
    }
  }

  @Test
  fun thermalStateIsNamed() {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
    val promise = RecordingPromise()

    BoltApp(context).getThermalStateAsync(promise)

    assertEquals("severe", promise.value)
  }
}
