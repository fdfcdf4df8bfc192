// Stands in for the JustIN mobile SDK's (Salto locks) logger: writes to android.util.Log.
package com.oblevex.justinmobile.sdk.util.commons.util.logger

import android.util.Log

interface ILogger {
    fun debug(message: String)
}

object LoggerFactory {
    @JvmStatic
    fun getLogger(cls: Class<*>): ILogger = object : ILogger {
        override fun debug(message: String) {
            Log.d(cls.simpleName, message)
        }
    }
}
