/*
 * Keeps at most one incoming call ringing at a time and holds later calls in arrival order,
 * ringing them one by one as earlier calls are answered, declined, removed or time out. Every
 * entry point changes the shared ringing call, waiting queue and processed-id list under the
 * object's lock and saves that state. UI work such as notifications, activity launches, bridge
 * events and broadcasts is collected as deferred actions that run only after the lock is released.
 * A main-thread timer ticks every two seconds while any call is ringing or waiting, and it expires
 * calls older than the timeout. restoreState reloads the saved state at startup.
 */
package com.ixvivik.pace.incoming

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ixvivik.pace.bridge.PaceIncomingCallModule
import java.util.LinkedList

object CallQueueManager {

    private const val TAG = "CallQueueManager"
    /**
     * A call whose arrivedAt stamp is more than 40 000 ms old counts as missed, whether it is
     * ringing or waiting.
     */
    const val CALL_TIMEOUT_MS = 40_000L
    private const val TIMER_INTERVAL_MS = 2_000L
    /**
     * Cap on remembered call ids. With 100 ids stored, a 101st evicts the oldest, and that evicted
     * id is no longer rejected as a duplicate.
     */
    private const val MAX_PROCESSED_SIZE = 100

    /**
     * Volatile so that a timer tick on the main thread sees the application context set by
     * whichever thread called onNewCall or restoreState.
     */
    @Volatile
    private var appContext: Context? = null

    private var ringingCall: IncomingCallEvent? = null
    private val waitingCalls = LinkedList<IncomingCallEvent>()
    /**
     * Holds ids that have rung or been dropped, so that redelivered events can be rejected. Its
     * size is bounded by MAX_PROCESSED_SIZE.
     */
    private val processedCalls = LinkedList<String>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guarded by the object lock. The runnable rechecks it, so a tick already running when
     * stopTimer is called does not schedule itself again.
     */
    private var timerRunning = false

    /**
     * Self-rescheduling tick. It checks timeouts with no context, so checkTimeouts falls back to
     * appContext, and it reposts itself only while timerRunning is still true.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            // Called outside the lock because checkTimeouts takes the lock itself and runs its
            // side effects after releasing it.
            checkTimeouts(null)
            synchronized(this@CallQueueManager) {
                if (timerRunning) {
                    mainHandler.removeCallbacks(this)
                    mainHandler.postDelayed(this, TIMER_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Called when a new call arrives. Either rings immediately or enqueues.
     */
    fun onNewCall(context: Context, event: IncomingCallEvent) {
        appContext = context.applicationContext
        var shouldTrigger = false
        var callToRing: IncomingCallEvent? = null

        synchronized(this) {
            // Because ringing, waiting and processed ids are all checked, a redelivered event is
            // dropped even after its call has ended, as long as its id is still in the bounded
            // list.
            if (isDuplicate(event.callId)) {
                Log.d(TAG, "Duplicate callId ${event.callId}, ignoring")
                return
            }

            // Arrival is stamped here at enqueue time, so the timeout runs from when this object
            // received the call and not from any time carried in the event.
            val timedEvent = event.copy(arrivedAt = System.currentTimeMillis())

            if (ringingCall == null) {
                ringingCall = timedEvent
                addToProcessed(timedEvent.callId)
                shouldTrigger = true
                callToRing = timedEvent
            } else {
                waitingCalls.addLast(timedEvent)
                Log.d(TAG, "Call ${event.callId} added to waiting queue (size=${waitingCalls.size})")
            }

            // Called on both branches. This is harmless when the timer is already running, because
            // startTimerIfNeeded checks the flag first.
            startTimerIfNeeded()
            persistState(context)
        }

        // The ring starts after the lock is released, so activity and notification code never runs
        // while other threads wait on the queue.
        if (shouldTrigger && callToRing != null) {
            triggerRing(context, callToRing!!)
        }
    }

    /**
     * Called when user declines/hangs up a call.
     */
    fun onCallDeclined(context: Context, callId: String) {
        val postActions = mutableListOf<() -> Unit>()

        synchronized(this) {
            // A decline for any call other than the ringing one changes nothing, but the state is
            // still saved below.
            if (ringingCall?.callId == callId) {
                ringingCall = null
                postActions.add { CallNotificationHelper.cancelNotification(context, callId) }
                postActions.add { PaceIncomingCallModule.emitCallEvent("endCall", callId) }
                // The next waiting call becomes the ringing call inside the lock, so a concurrent
                // onNewCall sees it and queues behind it. If the queue is empty, the timer stops
                // instead.
                val next = promoteNextCall()
                if (next != null) {
                    postActions.add { triggerRing(context, next) }
                }
            }
            persistState(context)
        }

        // Actions run in insertion order: the old notification is cancelled and the bridge is told
        // before the next call starts ringing.
        for (action in postActions) action()
    }

    /**
     * Called when user answers a call.
     */
    fun onCallAccepted(context: Context, callId: String) {
        val postActions = mutableListOf<() -> Unit>()

        synchronized(this) {
            // Follows the same flow as onCallDeclined and differs only in emitting answerCall.
            if (ringingCall?.callId == callId) {
                ringingCall = null
                postActions.add { CallNotificationHelper.cancelNotification(context, callId) }
                postActions.add { PaceIncomingCallModule.emitCallEvent("answerCall", callId) }
                val next = promoteNextCall()
                if (next != null) {
                    postActions.add { triggerRing(context, next) }
                }
            }
            persistState(context)
        }

        for (action in postActions) action()
    }

    /**
     * Removes a call. Handles three cases:
     * 1. Call is currently ringing → full removal, missed call notification, promote next from queue
     * 2. Call is waiting in the queue → removed from the queue and marked as processed
     * 3. Call is neither ringing nor waiting → only emit endCall
     */
    fun onCallRemoved(context: Context, callId: String) {
        val postActions = mutableListOf<() -> Unit>()

        synchronized(this) {
            if (ringingCall?.callId == callId) {
                // Case 1: call is currently ringing → full removal + promote next
                val callerName = ringingCall?.callerName ?: ""
                ringingCall = null
                postActions.add { CallNotificationHelper.cancelNotification(context, callId) }
                postActions.add { broadcastCallCancelled(context, callId) }
                postActions.add { PaceIncomingCallModule.emitCallEvent("endCall", callId) }
                postActions.add { CallNotificationHelper.showMissedCallNotification(context, callerName, callId) }
                val next = promoteNextCall()
                if (next != null) {
                    postActions.add { triggerRing(context, next) }
                }
            } else {
                val index = waitingCalls.indexOfFirst { it.callId == callId }
                if (index >= 0) {
                    // Case 2: call is waiting → drop it from the queue
                    waitingCalls.removeAt(index)
                    // Marking the id processed makes a late redelivery of the same call count as a
                    // duplicate.
                    addToProcessed(callId)
                } else {
                    // Case 3: unknown call → emit endCall
                    postActions.add { PaceIncomingCallModule.emitCallEvent("endCall", callId) }
                }
            }
            persistState(context)
        }

        for (action in postActions) action()
    }

    /**
     * Restore state from persistence on startup.
     */
    fun restoreState(context: Context) {
        appContext = context.applicationContext
        // Read outside the lock. The loaded lists then replace the in-memory ones entirely.
        val state = CallStatePersistence.restore(context)

        synchronized(this) {
            ringingCall = state.ringingCall
            waitingCalls.clear()
            waitingCalls.addAll(state.waitingCalls)
            processedCalls.clear()
            processedCalls.addAll(state.processedCalls)

            if (ringingCall != null || waitingCalls.isNotEmpty()) {
                startTimerIfNeeded()
            }
        }

        // Immediately check timeouts for restored calls
        checkTimeouts(context)
    }

    fun getRingingCall(): IncomingCallEvent? {
        synchronized(this) {
            return ringingCall
        }
    }

    // --- Private helpers ---

    /**
     * Promotes the next call from the waiting queue to ringing.
     * Must be called inside synchronized block.
     */
    private fun promoteNextCall(): IncomingCallEvent? {
        // With no waiting call left the timer stops, since every caller has already cleared
        // ringingCall.
        if (waitingCalls.isEmpty()) {
            stopTimerIfIdle()
            return null
        }
        val next = waitingCalls.removeFirst()
        ringingCall = next
        addToProcessed(next.callId)
        Log.d(TAG, "Promoted call ${next.callId} to ringing (remaining waiting=${waitingCalls.size})")
        return next
    }

    /**
     * Adds a callId to the bounded processedCalls list, dropping the oldest entry when full.
     * Must be called inside synchronized block.
     */
    private fun addToProcessed(callId: String) {
        // Re-adding an existing id does nothing, so its position, and therefore its eviction
        // order, stays the same.
        if (processedCalls.contains(callId)) return
        if (processedCalls.size >= MAX_PROCESSED_SIZE) {
            processedCalls.removeFirst()
        }
        processedCalls.addLast(callId)
    }

    /**
     * Checks if a callId is duplicate (already ringing, waiting, or processed).
     * Must be called inside synchronized block.
     */
    private fun isDuplicate(callId: String): Boolean {
        if (ringingCall?.callId == callId) return true
        if (waitingCalls.any { it.callId == callId }) return true
        if (processedCalls.contains(callId)) return true
        return false
    }

    /**
     * Checks all calls for timeout. Posts side effects outside synchronized block.
     *
     * @param contextParam Context to use; falls back to appContext if null.
     */
    private fun checkTimeouts(contextParam: Context?) {
        // Returns without doing anything when no context was passed and none was saved, as on a
        // tick before onNewCall or restoreState has run.
        val context = contextParam ?: appContext ?: return

        val postActions = mutableListOf<() -> Unit>()

        synchronized(this) {
            val now = System.currentTimeMillis()

            // Check waiting calls timeout
            val iterator = waitingCalls.iterator()
            while (iterator.hasNext()) {
                val waiting = iterator.next()
                if (now - waiting.arrivedAt > CALL_TIMEOUT_MS) {
                    Log.d(TAG, "Waiting call ${waiting.callId} timed out")
                    iterator.remove()
                    addToProcessed(waiting.callId)
                    postActions.add {
                        CallNotificationHelper.showMissedCallNotification(context, waiting.callerName, waiting.callId)
                    }
                }
            }

            // Check ringing call timeout
            val ringing = ringingCall
            // The comparison is strictly greater than. With arrivedAt = 1 000 and now = 41 000 the
            // difference is exactly 40 000 and the call survives; at now = 41 001 it expires.
            if (ringing != null && now - ringing.arrivedAt > CALL_TIMEOUT_MS) {
                Log.d(TAG, "Ringing call ${ringing.callId} timed out")
                ringingCall = null
                postActions.add { CallNotificationHelper.cancelNotification(context, ringing.callId) }
                postActions.add {
                    CallNotificationHelper.showMissedCallNotification(context, ringing.callerName, ringing.callId)
                }
                postActions.add { PaceIncomingCallModule.emitCallEvent("missedCall", ringing.callId) }
                postActions.add { broadcastCallCancelled(context, ringing.callId) }
                // arrivedAt is not reset on promotion, so the time the promoted call spent waiting
                // still counts toward its own timeout.
                val next = promoteNextCall()
                if (next != null) {
                    postActions.add { triggerRing(context, next) }
                }
            }

            // Stop timer if idle
            if (ringingCall == null && waitingCalls.isEmpty()) {
                stopTimer()
            }

            // State is saved on every tick, even when nothing expired.
            persistState(context)
        }

        // Execute side effects outside synchronized block
        for (action in postActions) action()
    }

    /**
     * Triggers ring for a call based on app foreground state.
     */
    private fun triggerRing(context: Context, event: IncomingCallEvent) {
        Log.d(TAG, "Triggering ring for call ${event.callId}, foreground=${AppStateMonitor.isAppInForeground}")
        // In the foreground the call gets a full-screen activity, and in the background a
        // notification. Either way, the bridge is told that the call was displayed.
        if (AppStateMonitor.isAppInForeground) {
            val intent = Intent(context, IncomingCallActivity::class.java).apply {
                putExtra("callId", event.callId)
                putExtra("callerName", event.callerName)
                putExtra("handle", event.handle)
                // NEW_TASK is required when starting an activity from a non-activity context such
                // as the application context. SINGLE_TOP reuses an existing top instance instead
                // of stacking another one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            context.startActivity(intent)
        } else {
            CallNotificationHelper.showIncomingCallNotification(context, event)
        }
        PaceIncomingCallModule.emitDidDisplayIncomingCall(event)
    }

    /**
     * Broadcasts CALL_CANCELLED intent.
     */
    private fun broadcastCallCancelled(context: Context, callId: String) {
        val intent = Intent("com.ixvivik.one.pace.ACTION_CALL_CANCELLED").apply {
            // Limiting the broadcast to this app's own package keeps it from reaching receivers in
            // other apps.
            setPackage(context.packageName)
            putExtra("callId", callId)
        }
        context.sendBroadcast(intent)
    }

    private fun startTimerIfNeeded() {
        if (!timerRunning) {
            timerRunning = true
            // The first tick comes two seconds after starting, not immediately.
            mainHandler.postDelayed(timerRunnable, TIMER_INTERVAL_MS)
        }
    }

    private fun stopTimerIfIdle() {
        if (ringingCall == null && waitingCalls.isEmpty()) {
            stopTimer()
        }
    }

    private fun stopTimer() {
        timerRunning = false
        // Removes a pending tick. A tick that is already running sees timerRunning as false and
        // does not repost itself.
        mainHandler.removeCallbacks(timerRunnable)
    }

    private fun persistState(context: Context) {
        // toList passes snapshots, so persistence never holds the live lists that later calls keep
        // mutating.
        CallStatePersistence.save(context, ringingCall, waitingCalls.toList(), processedCalls.toList())
    }
}
