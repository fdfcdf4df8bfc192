/*
 * Passes one message to the JSON and console loggers, each obtained through getInstance with the
 * current session wrapped in Args2.
 */
package com.sydalia.direct.internal

import kotlin.collections.listOf

internal object LogBroadcaster {
  fun broadcast(handler: SessionHandler, message: String) {
    listOf(
      JsonEventLogger.getInstance(Args2(handler.currentSession())),
      ConsoleLogger.getInstance(Args2(handler.currentSession())),
    ).forEach {
      it.onMessage(message)
    }
  }
}
