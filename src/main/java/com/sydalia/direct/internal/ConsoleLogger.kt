/*
 * Encodes each DLLogEvent to JSON with JsonHolder.logJson and passes the text to onMessage. If
 * encoding throws, it passes the exception's message instead, or a fixed fallback when that
 * message is null. The companion gives out one shared instance built by ConsoleLoggerFactory.
 */
package com.sydalia.direct.internal

import kotlinx.serialization.SerializationException

internal class ConsoleLogger : ResultListener {
    override fun onMessage(message: String) {
        // no-op by default
    }

    override fun onPayload(event: DLLogEvent) {
        // Kept as the reported text only when the caught exception carries no message.
        var errorMessage = "Unexpected error occurred"
        val payload = try {
            JsonHolder.logJson.apply {
                serializersModule
            }.encodeToString(DLLogEvent.serializer(), event)
        } catch (err: SerializationException) {
            err.message?.let { errorMessage = it }
            null
        } catch (err: IllegalArgumentException) {
            err.message?.let { errorMessage = it }
            null
        } catch (err: Exception) {
            err.message?.let { errorMessage = it }
            null
        }
        if (payload == null) {
            onMessage(errorMessage)
            return
        }
        onMessage(payload)
    }

    companion object : SingletonHolder<ConsoleLogger, Args2>(ConsoleLoggerFactory)
}
