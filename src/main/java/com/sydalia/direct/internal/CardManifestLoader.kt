package com.sydalia.direct.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.builtins.nullable

@Suppress("MemberVisibilityCanBePrivate")
internal class CardManifestLoader(private val settings: Settings) : SessionHandler {
    var job: Job? = null
    val scope: CoroutineScope
    val client: HttpClient

    init {
        val dispatchers = Dispatchers()
        scope = CoroutineScope(dispatchers.defaultDispatcher())
        client = HttpClient(
            session = currentSession(),
            dispatchers = dispatchers
        )
    }

    fun reportException(exception: Exception) {
        ErrorEventFactory.create(
            exception = exception,
            country = settings.countryCode
        ).also {
            // Errors go through the same logging path as other events, tagged with the configured
            // country.
            handleEvent(it)
        }
    }

    override fun handleEvent(event: DLLogEvent) {
        listOf(
            JsonEventLogger.create(
                JsonLoggerConfig(currentSession())
            ),
            ConsoleLogger.noOpLogger.create(
                ConsoleLoggerConfig(currentSession())
            )
        ).forEach {
            // Every event goes to both the JSON logger and the console logger, each built from the
            // current settings.
            it.onPayload(event)
        }
    }

    override fun currentSession(): Settings = settings


    suspend fun fetchCardsManifest(): List<CardBrandDto>? {
        // testMode selects the integration manifest instead of the production one.
        val url = if (settings.testMode) "https://cards.example/card-json-int/cards-manifest.json"
        else "https://cards.example/card-json/cards-manifest.json"

        return when (val result = client.request(
            methodUrl = url,
            httpMethod = HttpMethod.GET,
            bodyPayload = null,
            secured = true
        )) {
            is HttpResult.SuccessResult -> {
                val response = result.response
                // A body that fails to parse is reported and then treated like a missing manifest,
                // so callers see only null.
                try {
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
     * name is used as the full request URL, not a path relative to a base.
     */
    suspend fun fetchCardData(name: String): Country? = when (val result = client.request(
        methodUrl = name,
        httpMethod = HttpMethod.GET,
        bodyPayload = null,
        secured = true
    )) {
        is HttpResult.SuccessResult -> {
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
}
