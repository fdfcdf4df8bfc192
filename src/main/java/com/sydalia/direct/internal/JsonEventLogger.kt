package com.sydalia.direct.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString

internal class JsonEventLogger(
  args: Args2,
) : ResultListener {

  companion object : SingletonHolder<JsonEventLogger, Args2>(::JsonEventLogger)

  private val scope: CoroutineScope

  private val writer: HttpClient

  private val config = args.settings

  init {
    val dispatchers = Dispatchers()
    scope = CoroutineScope(dispatchers.defaultDispatcher)
    writer = HttpClient(
      settings = args.settings,
      dispatchers = dispatchers,
    )
  }

  override fun onMessage(message: String) {}

  override fun onPayload(payload: DLLogEvent) {
    // On a serialization failure the error text is reported and no payload is sent
    val json = run {
      // Fallback text used when the caught exception carries no message.
      val message = "Unexpected error occurred"
      try {
        JsonHolder.logJson.encodeToString(payload)
      } catch (runtime: SerializationException) {
        onMessage(runtime.message ?: message)
        null
      } catch (runtime: IllegalArgumentException) {
        onMessage(runtime.message ?: message)
        null
      } catch (runtime: Exception) {
        onMessage(runtime.message ?: message)
        null
      }
    }
    // Sending runs on the default dispatcher, so onPayload returns before it finishes; nothing is
    // sent when encoding failed.
    if (json == null) return
    scope.launch {
      writer.send(json)
    }
  }
}
