/*
 * Receives JPush callbacks. The registration ID is pushed to the JS side through
 * PaceIncomingCallModule. Custom messages are parsed as JSON, and when they mark a Pace incoming
 * call they become an IncomingCallEvent with the JPush source for IncomingCallHandler. This
 * follows the same field names and defaults as the FCM path, so both push channels produce the
 * same event shape.
 */
package com.ixvivik.pace.push

import android.content.Context
import android.util.Log
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.ixvivik.pace.bridge.PaceIncomingCallModule
import com.ixvivik.pace.incoming.CallSource
import com.ixvivik.pace.incoming.IncomingCallEvent
import com.ixvivik.pace.incoming.IncomingCallHandler
import org.json.JSONObject

/**
 * JPush message receiver.
 * Handles JPush callbacks for registration and custom messages.
 * Routes incoming call payloads to IncomingCallHandler.
 */
class PaceJpushService : JPushMessageReceiver() {

  companion object {
    private const val TAG = "PaceJpushService"
  }

  override fun onRegister(context: Context, registrationId: String) {
    Log.d(TAG, "onRegister: $registrationId")
    // Emit registration ID to JS
    PaceIncomingCallModule.emitJpushRegistrationId(registrationId)
  }

  override fun onMessage(context: Context, customMessage: CustomMessage) {
    Log.d(TAG, "onMessage: ${customMessage.message}")
    
    try {
      // A message body that is not valid JSON throws here and ends in the catch below, so nothing
      // is dispatched.
      val messageJson = JSONObject(customMessage.message)
      val target = messageJson.optString("target")
      val type = messageJson.optString("type")
      
      // Check if this is a Pace incoming call message
      if (target == "pace" && type == "incoming_call") {
        val uuid = messageJson.optString("uuid")
        // optString yields an empty string for a missing key, so this check rejects both an absent
        // and an empty uuid.
        if (uuid.isEmpty()) {
          Log.w(TAG, "Missing uuid in incoming call data")
          return
        }
        
        val callEvent = IncomingCallEvent(
          uuid = uuid,
          roomName = messageJson.optString("roomName", ""),
          callerName = messageJson.optString("callerName", ""),
          handle = messageJson.optString("handle", ""),
          offerId = messageJson.optString("offerId", ""),
          encryptedToken = messageJson.optString("encryptedToken", ""),
          function = messageJson.optString("function", ""),
          action = messageJson.optString("action", "ADD"),
          source = CallSource.JPUSH
        )
        
        IncomingCallHandler.onIncomingCallEvent(context, callEvent)
      } else {
        // Unlike the FCM path there is no fallback handler here, so messages that are not incoming
        // calls are only logged.
        Log.d(TAG, "Not a pace incoming call, ignoring")
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error parsing JPush message", e)
    }
  }
}
