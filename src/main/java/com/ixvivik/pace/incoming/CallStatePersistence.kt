/*
 * Keeps CallQueueManager's state (ringing call, waiting queue, processed ids) as JSON in
 * SharedPreferences, so a restarted process can pick up calls that were still ringing or waiting.
 */
package com.ixvivik.pace.incoming

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole state is one JSON string under one key, rewritten in full on each save, so the last
 * save wins.
 */
object CallStatePersistence {

    private const val TAG = "CallStatePersistence"
    private const val PREFS_NAME = "pace_call_state"
    private const val KEY_STATE = "state"

    data class CallState(
        val ringingCall: IncomingCallEvent?,
        val waitingCalls: List<IncomingCallEvent>,
        val processedCalls: List<String>,
    )

    fun save(
        context: Context,
        ringingCall: IncomingCallEvent?,
        waitingCalls: List<IncomingCallEvent>,
        processedCalls: List<String>,
    ) {
        val json = JSONObject().apply {
            // A null ringing call is left out rather than written as null; restore reads its
            // absence back as null through optJSONObject.
            if (ringingCall != null) put("ringingCall", toJson(ringingCall))
            put("waitingCalls", JSONArray(waitingCalls.map { toJson(it) }))
            put("processedCalls", JSONArray(processedCalls))
        }
        /**
         * apply updates the in-memory preferences at once and writes to disk asynchronously.
         */
        prefs(context).edit().putString(KEY_STATE, json.toString()).apply()
    }

    fun restore(context: Context): CallState {
        // With nothing saved yet, restore returns the empty state.
        val text = prefs(context).getString(KEY_STATE, null) ?: return CallState(null, emptyList(), emptyList())
        return try {
            val json = JSONObject(text)
            // Both arrays are required. A state missing either, or any event missing a field or
            // naming an unknown source, throws and falls through to the empty state below, which
            // drops every saved call.
            val waiting = json.getJSONArray("waitingCalls")
            val processed = json.getJSONArray("processedCalls")
            CallState(
                json.optJSONObject("ringingCall")?.let { fromJson(it) },
                (0 until waiting.length()).map { fromJson(waiting.getJSONObject(it)) },
                (0 until processed.length()).map { processed.getString(it) },
            )
        } catch (e: Exception) {
            Log.e(TAG, "Unreadable call state, starting empty", e)
            CallState(null, emptyList(), emptyList())
        }
    }

    /**
     * Uses applicationContext so the same preferences are reached from any caller's context
     * without holding an activity.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun toJson(event: IncomingCallEvent) = JSONObject().apply {
        put("uuid", event.uuid)
        put("roomName", event.roomName)
        put("callerName", event.callerName)
        put("handle", event.handle)
        put("offerId", event.offerId)
        put("encryptedToken", event.encryptedToken)
        put("function", event.function)
        put("action", event.action)
        // Stored by enum name, so renaming a CallSource constant makes saved state unreadable and
        // restore starts empty.
        put("source", event.source.name)
        // Saved so restored calls keep the time they first arrived.
        put("arrivedAt", event.arrivedAt)
    }

    private fun fromJson(json: JSONObject) = IncomingCallEvent(
        uuid = json.getString("uuid"),
        roomName = json.getString("roomName"),
        callerName = json.getString("callerName"),
        handle = json.getString("handle"),
        offerId = json.getString("offerId"),
        encryptedToken = json.getString("encryptedToken"),
        function = json.getString("function"),
        action = json.getString("action"),
        source = CallSource.valueOf(json.getString("source")),
        arrivedAt = json.getLong("arrivedAt"),
    )
}
