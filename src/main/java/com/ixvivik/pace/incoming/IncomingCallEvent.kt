/*
 * One incoming call as the push services deliver it. arrivedAt is stamped by CallQueueManager
 * when the call is taken in; callId is the uuid the bridge and notifications key on.
 */
package com.ixvivik.pace.incoming

data class IncomingCallEvent(
    val uuid: String,
    val roomName: String,
    val callerName: String,
    val handle: String,
    val offerId: String,
    val encryptedToken: String,
    val function: String,
    val action: String = "ADD",
    val source: CallSource,
    val arrivedAt: Long = 0L,
) {
    val callId: String get() = uuid
}
