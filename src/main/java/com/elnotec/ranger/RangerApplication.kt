/*
 * Application entry point whose startup runs only the base Application initialization.
 */
package com.elnotec.ranger

import android.app.Application

/**
 * Application class for Ranger.
 */
class RangerApplication : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
