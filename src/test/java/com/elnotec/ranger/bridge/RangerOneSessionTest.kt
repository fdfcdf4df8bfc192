/*
 * Robolectric tests for RangerOneSession reading login state from an app_state table in main.db.
 * Values there are stored JSON-encoded, and an encrypted flag marks rows that are not handed back
 * as plain text. The session is a process-wide singleton, so each test writes the database before
 * its first getInstance call.
 */
package com.elnotec.ranger.bridge

import android.database.sqlite.SQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RangerOneSessionTest {
  private val app = RuntimeEnvironment.getApplication()

  @After
  fun forgetInstance() {
    // Closing the session and nulling its static instance makes the next test open and read the
    // database afresh.
    RangerOneSession.getInstance(app).close()
    ReflectionHelpers.setStaticField(RangerOneSession::class.java, "instance", null)
  }

  private fun writeAppState(vararg rows: Array<Any>) {
    // The databases directory may not exist yet in a fresh Robolectric app, so it is created
    // first.
    app.getDatabasePath("main.db").parentFile!!.mkdirs()
    SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("main.db"), null).use { db ->
      db.execSQL("CREATE TABLE app_state (key TEXT PRIMARY KEY, value TEXT, encrypted INTEGER)")
      rows.forEach { db.execSQL("INSERT INTO app_state (key, value, encrypted) VALUES (?, ?, ?)", it) }
    }
  }

  @Test
  fun readsTokenAndEmailFromTheAppsMainDb() {
    // sessionExp is in epoch seconds. 600 s ahead counts as valid, while one second back, in the
    // next test, counts as expired.
    val later = System.currentTimeMillis() / 1000 + 600
    writeAppState(
      arrayOf("common.login.token", "\"tok-1\"", 0),
      arrayOf("common.login.email", "\"a@b.example\"", 0),
      arrayOf("common.login.sessionExp", later.toString(), 0),
      arrayOf("common.pushNotifications.token", "\"secret\"", 1))
    val session = RangerOneSession.getInstance(app)

    assertEquals("tok-1", session.authToken)
    assertEquals("a@b.example", session.loginEmail)
    assertTrue(session.isSessionValid)
    // The push token row is flagged encrypted and comes back as an empty string.
    assertEquals("", session.pushToken)
  }

  @Test
  fun expiredSessionIsNotValid() {
    writeAppState(arrayOf("common.login.sessionExp", (System.currentTimeMillis() / 1000 - 1).toString(), 0))

    assertFalse(RangerOneSession.getInstance(app).isSessionValid)
  }
}
