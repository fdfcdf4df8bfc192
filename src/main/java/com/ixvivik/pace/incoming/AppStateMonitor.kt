/*
 * Mirrors process-wide foreground state from ProcessLifecycleOwner into a volatile flag that can
 * be read from any thread; it reads false until init registers the observer and the process
 * reaches STARTED.
 */
package com.ixvivik.pace.incoming

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

object AppStateMonitor : DefaultLifecycleObserver {

    @Volatile
    var isAppInForeground: Boolean = false
        private set

    fun init(app: Application) {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        isAppInForeground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        isAppInForeground = false
    }
}
