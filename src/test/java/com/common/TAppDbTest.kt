/*
 * Tests TAppDb under Robolectric: reading user_version on open, typed query rows, parameter
 * binding, replacing the initial state, and string encryption across a key reset. Before each
 * test, a fresh TAppDb is opened in openDb, and closeDb tears it down through onHostDestroy.
 */
package com.common

import android.database.sqlite.SQLiteException
import androidkeystore.AndroidKeyStoreProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.ixvivik.one.testing.RecordingPromise
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TAppDbTest {
  private lateinit var db: TAppDb

  @Before
  fun openDb() {
    Security.addProvider(AndroidKeyStoreProvider())
    db = TAppDb(ReactApplicationContext(RuntimeEnvironment.getApplication()))
    db.open(RecordingPromise())
  }

  @After
  fun closeDb() = db.onHostDestroy()

  @Test
  fun openReadsTheUserVersionAndQueriesGiveTypedRows() {
    // A new database file has user_version 0.
    assertEquals(0, TAppDb.dbVersion)
    db.query("pragma user_version = 7", arrayOf())
    db.open(null)
    assertEquals(7, TAppDb.dbVersion)

    val rows = db.querySync("select 1 as x, 2.5 as y, 'a' as z, null as n", Arguments.createArray())

    // Integer columns come back as Int and real columns as Double, and a SQL null keeps its key
    // with a null value.
    assertEquals(listOf(mapOf("x" to 1, "y" to 2.5, "z" to "a", "n" to null)), rows.toArrayList())

    // The app's log, read through logcat (its stand-in on this host). The whole log: each Robolectric sandbox of
    // this test run writes the file from its own offset, so its last lines may be another sandbox's.
    android.util.Log.i("TAppDbTest", "rows read")
    val log = RecordingPromise().also { db.getLogCatEntries(Int.MAX_VALUE, it) }
    assertTrue(log.value.toString().contains("I/TAppDbTest: rows read\n"))
  }

  @Test
  fun parametersAreBoundAndFailuresThrow() {
    val params = Arguments.makeNativeArray(listOf("ü€𝄞 '); drop", 2, null))

    val rows = db.querySync("select ? as s, ? as d, 3000000000 as big, ? as n", params)

    // The bound text comes back unchanged, quotes and multi-byte characters included. The bound 2
    // and the literal 3000000000 both come back as Doubles, and the literal is beyond Int range.
    assertEquals(listOf(mapOf("s" to "ü€𝄞 '); drop", "d" to 2.0, "big" to 3.0e9, "n" to null)), rows.toArrayList())
    assertThrows(SQLiteException::class.java) { db.query("select * from missing", arrayOf()) }
  }

  @Test
  fun setInitialStateReplacesTheState() {
    db.setInitialState(Arguments.makeNativeMap(mapOf("a" to "1")))
    db.setInitialState(Arguments.makeNativeMap(mapOf("b" to "2")))

    // The second call replaces the first map instead of merging with it, so key a is gone.
    assertEquals(mapOf("b" to "2"), db.getInitialState())
  }

  @Test
  fun encryptedTextDecryptsUntilTheKeyIsReset() {
    val encrypted = db.encryptStringSync("hello")
    assertEquals(44, encrypted.length)
    assertEquals("hello", db.decryptStringSync(encrypted))

    db.resetEncryptionKeyAsync(RecordingPromise())
    val promise = RecordingPromise()
    db.decryptStringAsync(encrypted, promise)

    // Once the key is reset, text encrypted under the old key no longer decrypts, and the promise
    // gets the code decryptAsync_error.
    assertEquals("decryptAsync_error", promise.code)
  }
}
