/*
 * Stores a log message as a log_messages row through TAppDb, with a random id, the status
 * "created" and the current epoch milliseconds. Insert failures are written to Logcat under the
 * tag and are not rethrown.
 */
package com.common

import android.content.Context
import android.util.Log

class TLogger(private val tag: String, appCtx: Context) {

    fun log(message: String, extra: String? = null) {
        try {
            TAppDb(null).query(
                "INSERT INTO log_messages (id, _status, created_at, message, extra) VALUES (?, ?, ?, ?, ?)",
                arrayOf(wmdbRandomId(), "created", System.currentTimeMillis().toDouble(), message, extra)
            )
        } catch (e: Exception) {
            Log.e(tag, "SQLiteException occurred writing native log: $e")
        }
    }

    private fun wmdbRandomId(): String {
        val chars = ('a'..'z') + ('0'..'9')
        // Sixteen random picks from the 36 lowercase letters and digits.
        return (1..16).map { chars.random() }.joinToString("")
    }
}
