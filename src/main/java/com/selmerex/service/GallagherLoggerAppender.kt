package com.selmerex.service

import android.util.Log

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase

import com.selmerex.App
import com.selmerex.RNSelmeRex

/**
 * Gallagher SDK log appender — forwards log events to the RN bridge via the message listener.
 */
class GallagherLoggerAppender : AppenderBase<ILoggingEvent>() {
    override fun append(eventObject: ILoggingEvent) {
        val loggerName = eventObject.loggerName
        val message = eventObject.formattedMessage
        val level = eventObject.level.levelStr

        // System-level logging
        Log.d("com.mellarel.security", "[$level] $loggerName: $message")

        // App.getReactModule() may be null before the React module exists. The safe-call chain then
        // drops the event without error.
        val rnModule: RNSelmeRex? = App.getReactModule()
        rnModule?.mobileAccessService?.messageListener?.log(
            "com.mellarel.security", level, message, true
        )
    }
}
