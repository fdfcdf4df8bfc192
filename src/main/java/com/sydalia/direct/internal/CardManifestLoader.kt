/*
 * Fetches the card manifest and per-country card data over HTTP, and reports parse failures to the
 * loggers. Construction builds one coroutine scope on the default dispatcher and one HttpClient
 * from the same settings, and both are kept for the life of the loader. Each fetch returns null
 * when the result is not a SuccessResult or when the body cannot be parsed. A parse error is first
 * turned into an error event and sent to the JSON and console loggers.
 */
package com.sydalia.direct.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.builtins.nullable

@Suppress("MemberVisibilityCanBePrivate")
internal class CardManifestLoader(private val settings: Settings2) : SessionHandler {
    /** The scope syncs run in, under the name DLCardSync uses. */
    val c_3: CoroutineScope get() = scope
    val apiKey: String get() = settings.apiKey

    var job: Job? = null
    val scope: CoroutineScope
    val client: HttpClient

    init {
        val dispatchers = Dispatchers()
        scope = CoroutineScope(dispatchers.defaultDispatcher)
        client = HttpClient(
            settings = currentSession(),
            dispatchers = dispatchers
        )
    }

    fun reportException(exception: Exception) {
        // The event carries the settings' country code alongside the exception.
        ErrorEventFactory.create(
            exception = exception,
            country = settings.countryCode
        ).also {
            handleEvent(it)
        }
    }

    override fun handleEvent(event: DLLogEvent) {
        // Both loggers are looked up on every event and receive it in list order, JSON logger
        // first.
        listOf(
            JsonEventLogger.getInstance(
                Args2(currentSession())
            ),
            ConsoleLogger.getInstance(
                Args2(currentSession())
            )
        ).forEach {
            it.onPayload(event)
        }
    }

    override fun currentSession(): Settings2 = settings


    suspend fun fetchCardsManifest(): List<RemoteCountry>? {
        // Test mode switches the manifest path from card-json to card-json-int under the same base
        // URL.
        val url = if (settings.testMode) "${settings.baseUrl}/card-json-int/cards-manifest.json"
        else "${settings.baseUrl}/card-json/cards-manifest.json"

        return when (val result = client.request(
            methodUrl = url,
            httpMethod = HttpMethod.GET,
            bodyPayload = null,
            secured = true
        )) {
            is SuccessResult -> {
                val response = result.response
                try {
                    // A body of JSON null decodes to null, so the result is null then as well as
                    // after a parse failure; otherwise the manifest list is returned.
                    JsonHolder.json.decodeFromString(ManifestDto.serializer().nullable, response)
                } catch (e: Exception) {
                    reportException(e)
                    null
                }?.manifest
            }

            else -> null
        }
    }

    /**
     * The name is used as the full request URL and is not joined to the base URL.
     */
    suspend fun fetchCardData(name: String): Country? = when (val result = client.request(
        methodUrl = name,
        httpMethod = HttpMethod.GET,
        bodyPayload = null,
        secured = true
    )) {
        is SuccessResult -> {
            val response = result.response
            try {
                JsonHolder.json.decodeFromString(Country.serializer().nullable, response)
            } catch (e: Exception) {
                reportException(e)
                null
            }
        }

        else -> null
    }

    /** Passes a progress message to the loggers. */
    fun log(message: String) = LogBroadcaster.broadcast(this, message)
}

/** The sync client, under the name the sync coroutine uses. */
internal typealias CardSyncService = CardManifestLoader
