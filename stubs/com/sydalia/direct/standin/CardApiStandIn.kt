// Stand-in for the card API server of the card SDK (com.sydalia.direct): card-table manifest and files, tokenize,
// BIN info, installments and a log sink, over plain HTTP on 127.0.0.1 at a port chosen at run time (stubs/, see README).
package com.sydalia.direct.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sydalia.direct.DLCardExpert
import com.sydalia.direct.internal.BinInfoDto
import com.sydalia.direct.internal.Country
import com.sydalia.direct.internal.CountryRegistry
import com.sydalia.direct.internal.CreateInstallmentsPlanDto
import com.sydalia.direct.internal.GetBinInfoDto
import com.sydalia.direct.internal.InstallmentsDto
import com.sydalia.direct.internal.InstallmentsPlanDto
import com.sydalia.direct.internal.InstallmentsResponseDto
import com.sydalia.direct.internal.JsonHolder
import com.sydalia.direct.internal.ManifestDto
import com.sydalia.direct.internal.RemoteCountry
import com.sydalia.direct.internal.TokenizeCardDto
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.round

/**
 * Paths (relative to [baseUrl]):
 * - GET card-json/cards-manifest.json and card-json-int/cards-manifest.json: the manifest;
 * - GET card-json/<CODE>.json: a card file, first the SDK's built-in tables with the version raised by one;
 * - POST v1/tokens, v1/bin-info, v1/installments: the card calls (401 without the request's apiKey as
 *   Authorization, 400 for invalid input, 404 for an unknown BIN);
 * - POST v1/logs: the log sink, kept in [logs].
 */
class CardApiStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val json = JsonHolder.json

    /** Card files by country code, with the version the manifest announces. */
    private val files = ConcurrentHashMap<String, Pair<Int, String>>()

    /** Bodies of the accepted tokenize requests and of the posted log events, in arrival order. */
    val tokenized = CopyOnWriteArrayList<String>()
    val logs = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        CountryRegistry.countries.forEach { country ->
            files[country.code] = (country.version + 1) to cardFile(country.copy(version = country.version + 1))
        }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 400, """{"message":${JsonPrimitive(e.message ?: e.toString())}}""")
            }
        }
        server.start()
    }

    /** Serves [body] as the card file of [code] and lists it in the manifest with [version]. */
    fun publish(code: String, version: Int, body: String) {
        files[code] = version to body
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        val key = exchange.requestHeaders.getFirst("Authorization")
        when {
            exchange.requestMethod == "GET" && path.endsWith("/cards-manifest.json") -> reply(exchange, 200, manifest())
            exchange.requestMethod == "GET" && path.startsWith("/card-json/") ->
                files[path.removePrefix("/card-json/").removeSuffix(".json")]
                    ?.let { reply(exchange, 200, it.second) } ?: reply(exchange, 404, """{"message":"no such card file"}""")
            path == "/v1/logs" -> {
                logs += body
                reply(exchange, 204, null)
            }
            path == "/v1/tokens" -> {
                val card = json.decodeFromString(TokenizeCardDto.serializer(), body)
                when {
                    key != card.apiKey -> reply(exchange, 401, """{"message":"unknown api key"}""")
                    !valid(card) -> reply(exchange, 400, """{"message":"invalid card"}""")
                    else -> {
                        tokenized += body
                        reply(exchange, 200, """{"token":"tok_${UUID.randomUUID()}"}""")
                    }
                }
            }
            path == "/v1/bin-info" -> {
                val request = json.decodeFromString(GetBinInfoDto.serializer(), body)
                val brand = DLCardExpert(request.country).detectBrand(request.bin).firstOrNull()
                when {
                    key != request.apiKey -> reply(exchange, 401, """{"message":"unknown api key"}""")
                    brand == null -> reply(exchange, 404, """{"message":"unknown BIN"}""")
                    else -> reply(exchange, 200, json.encodeToString(BinInfoDto.serializer(),
                        BinInfoDto(request.bin, brand.identifier, null, request.country)))
                }
            }
            path == "/v1/installments" -> {
                val request = json.decodeFromString(CreateInstallmentsPlanDto.serializer(), body)
                when {
                    key != request.apiKey -> reply(exchange, 401, """{"message":"unknown api key"}""")
                    request.amount <= 0 || request.currency.length != 3 ->
                        reply(exchange, 400, """{"message":"invalid amount or currency"}""")
                    else -> reply(exchange, 200, json.encodeToString(InstallmentsResponseDto.serializer(),
                        InstallmentsResponseDto(plans(request))))
                }
            }
            else -> reply(exchange, 404, """{"message":"not found"}""")
        }
    }

    private fun valid(card: TokenizeCardDto) =
        DLCardExpert(card.countryCode).validateCardNumber(card.cardNumber) &&
            card.expirationMonth in 1..12 && card.cvv.length in 3..4 && card.cvv.all { it.isDigit() }

    /** Equal instalments of 1, 3, 6 and 12, rounded to cents. */
    private fun plans(request: CreateInstallmentsPlanDto): InstallmentsDto {
        val id = "inst_${UUID.randomUUID()}"
        return InstallmentsDto(id, request.country, request.amount, request.currency, request.bin,
            listOf(1, 3, 6, 12).map { n ->
                InstallmentsPlanDto("$id-$n", n, round(request.amount / n * 100) / 100, request.amount)
            })
    }

    private fun manifest() = json.encodeToString(ManifestDto.serializer(), ManifestDto(
        files.entries.sortedBy { it.key }.map { (code, file) -> RemoteCountry("$baseUrl/card-json/$code.json", code, file.first) }
    ))

    /** The wire form of a country: images under "android", patterns as numbers or [first, last] pairs. */
    private fun cardFile(country: Country): String {
        val tree = json.encodeToJsonElement(Country.serializer(),
            country.copy(cards = country.cards.map { it.copy(patterns = emptyList()) })).jsonObject
        val cards = tree.getValue("cards").jsonArray.mapIndexed { index, card ->
            val patterns = country.cards[index].patterns.map {
                if (it is IntRange) JsonArray(listOf(JsonPrimitive(it.first), JsonPrimitive(it.last))) else JsonPrimitive(it as Int)
            }
            JsonObject(card.jsonObject + mapOf(
                "patterns" to JsonArray(patterns),
                "images" to JsonObject(mapOf("android" to card.jsonObject.getValue("images"))),
            ))
        }
        return JsonObject(tree + ("cards" to JsonArray(cards))).toString()
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String?) {
        val bytes = body?.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }
}
