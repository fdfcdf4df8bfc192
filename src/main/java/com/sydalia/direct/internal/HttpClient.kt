package com.sydalia.direct.internal

import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal enum class HttpMethod { GET, POST }

/** The result of [HttpClient.request]: a [SuccessResult] or an [HttpError]. */
internal typealias HttpResult = SerializableBase

/**
 * Calls the card API over HttpURLConnection. A relative URL is resolved against the session's base
 * URL; every call is recorded as an http_call log event.
 */
internal class HttpClient(
    private val settings: Settings2,
    private val dispatchers: Dispatchers,
) {
    /** A call that gets no answer (the host can't be reached) ends as an [HttpError] with code -1. */
    suspend fun request(methodUrl: String, httpMethod: HttpMethod, bodyPayload: String?, secured: Boolean): HttpResult =
        try {
            call(methodUrl, httpMethod, bodyPayload, secured)
        } catch (e: IOException) {
            HttpError(-1, e.message)
        }

    private suspend fun call(methodUrl: String, httpMethod: HttpMethod, bodyPayload: String?, secured: Boolean): HttpResult =
        withContext(dispatchers.defaultDispatcher) {
            val start = System.currentTimeMillis()
            val connection = open(methodUrl, httpMethod, bodyPayload, secured)
            try {
                val success = connection.responseCode in 200..299
                val response = if (success) connection.inputStream.bufferedReader().use { it.readText() } else null
                val record = HttpCallRecords.recordHttpCall(connection, start, success, settings.countryCode)
                RemoteLogger.getInstance(RemoteLogger.Args(settings)).onPayload(record)
                val error = record.event.metadata.response?.error
                if (response != null) SuccessResult(response)
                else HttpError(connection.responseCode, error?.body ?: error?.message)
            } finally {
                connection.disconnect()
            }
        }

    /** Posts a log event to the log endpoint; this call itself is not recorded, and a failed post is dropped. */
    suspend fun send(json: String) = withContext(dispatchers.defaultDispatcher) {
        try {
            val connection = open("v1/logs", HttpMethod.POST, json, secured = true)
            try {
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Logging never fails the SDK's calls.
        }
    }

    private fun open(methodUrl: String, httpMethod: HttpMethod, bodyPayload: String?, secured: Boolean): HttpURLConnection {
        val url = if ("://" in methodUrl) methodUrl else settings.baseUrl.trimEnd('/') + "/" + methodUrl
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = httpMethod.name
        connection.setRequestProperty("Accept", "application/json")
        if (secured) connection.setRequestProperty("Authorization", settings.apiKey)
        if (bodyPayload != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(bodyPayload.toByteArray()) }
        }
        return connection
    }
}
