/*
 * Intercepts Firebase data messages that carry target "pace" and type "incoming_call". It turns
 * their data map into an IncomingCallEvent tagged with the FCM source and hands it to
 * IncomingCallHandler. Every other message falls through to the expo-notifications base service,
 * so its normal notification handling keeps working.
 */
package com.ixvivik.pace.push

import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.ixvivik.pace.incoming.CallSource
import com.ixvivik.pace.incoming.IncomingCallEvent
import com.ixvivik.pace.incoming.IncomingCallHandler
import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * Extends the expo-notifications FCM service: incoming call messages for the
 * Pace app are handled here, all other FCM messages go to expo-notifications.
 */
class PaceFcmService : ExpoFirebaseMessagingService() {

  companion object {
    private const val TAG = "PaceFcmService"
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val dataKeys = remoteMessage.data.keys
    val targetValue = remoteMessage.data["target"]
    val typeValue = remoteMessage.data["type"]
    
    Log.d(TAG, "onMessageReceived: keys=$dataKeys, target=$targetValue, type=$typeValue")
    
    // Check if this is a Pace incoming call message
    if (remoteMessage.data["target"] == "pace" && remoteMessage.data["type"] == "incoming_call") {
      try {
        val uuid = remoteMessage.data["uuid"]
        // A call message without a uuid key is dropped here and is not passed to
        // expo-notifications either. An empty uuid string still passes this check.
        if (uuid == null) {
          Log.w(TAG, "Missing uuid in incoming call data")
          return
        }
        
        // Optional fields that are absent become empty strings, and action defaults to ADD.
        val callEvent = IncomingCallEvent(
          uuid = uuid,
          roomName = remoteMessage.data["roomName"] ?: "",
          callerName = remoteMessage.data["callerName"] ?: "",
          handle = remoteMessage.data["handle"] ?: "",
          offerId = remoteMessage.data["offerId"] ?: "",
          encryptedToken = remoteMessage.data["encryptedToken"] ?: "",
          function = remoteMessage.data["function"] ?: "",
          action = remoteMessage.data["action"] ?: "ADD",
          source = CallSource.FCM
        )
        
        IncomingCallHandler.onIncomingCallEvent(applicationContext, callEvent)
      } catch (e: Exception) {
        Log.e(TAG, "Error handling pace incoming call", e)
      }
    } else {
      // Route all other FCM messages to expo-notifications
      super.onMessageReceived(remoteMessage)
    }
  }
}
