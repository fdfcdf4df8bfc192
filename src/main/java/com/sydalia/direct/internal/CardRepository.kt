/*
 * Wraps the card endpoints of one session. Each suspend call builds a request object from its
 * arguments plus the session's country code and API key. It then hands that object to post, which
 * serializes it, sends a secured POST, decodes the answer and maps it to the public type. The same
 * settings feed the HTTP client, the request bodies, the loggers and currentSession.
 */
package com.sydalia.direct.internal

import com.sydalia.direct.api.DLBinInfo
import com.sydalia.direct.api.DLCardData
import com.sydalia.direct.api.DLCardToken
import com.sydalia.direct.api.DLError
import com.sydalia.direct.api.DLErrorType
import com.sydalia.direct.api.DLInstallments
import com.sydalia.direct.api.DLInstallmentsPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.KSerializer

/**
 * The card API calls of a tokenizer session: tokenize, BIN info and installments. An HTTP error
 * gives a [FailureResult]; a network or decoding failure is thrown to the caller.
 */
internal class CardRepository(private val settings: Settings2) : SessionHandler {
    /**
     * This scope runs on the default dispatcher of the same Dispatchers instance given to the
     * client. Its SupervisorJob keeps one failed child from cancelling the others.
     */
    val c: CoroutineScope
    private val client: HttpClient

    init {
        val dispatchers = Dispatchers()
        c = CoroutineScope(SupervisorJob() + dispatchers.defaultDispatcher)
        client = HttpClient(settings = settings, dispatchers = dispatchers)
    }

    val apiKey: String get() = settings.apiKey

    /** The repository fetches for itself, under the names the flows use. */
    val fetcher: CardRepository get() = this
    val dataSource: CardRepository get() = this

    /**
     * On success the outcome holds a DLCardToken built from the token field of the decoded
     * CardTokenDto.
     */
    suspend fun fetch(card: DLCardData): IdleState = post(
        "v1/tokens",
        TokenizeCardDto(card.holderName, card.cardNumber, card.cvv, card.expirationMonth, card.expirationYear,
            settings.countryCode, apiKey),
        TokenizeCardDto.serializer(), CardTokenDto.serializer(),
    ) { DLCardToken(it.token) }

    /** The country's card table as this session knows it. */
    fun fetch(countryCode: String): Country? =
        CountryRegistry.countries.find { it.code.equals(countryCode, ignoreCase = true) }

    /**
     * The installments part of the answer is optional; when it is absent, the DLBinInfo gets null
     * instead of a DLInstallments.
     */
    suspend fun fetchIdentifyBin(bin: String): IdleState = post(
        "v1/bin-info", GetBinInfoDto(apiKey, bin, settings.countryCode),
        GetBinInfoDto.serializer(), BinInfoDto.serializer(),
    ) { DLBinInfo(it.bin, it.brand, it.type, it.country, it.installments?.toApi()) }

    /**
     * Unlike the BIN call, the answer's installments are read without a null check before mapping.
     */
    suspend fun fetchGetInstallments(bin: String, currency: String, amount: Double): IdleState = post(
        "v1/installments", CreateInstallmentsPlanDto(apiKey, amount, currency, bin, settings.countryCode),
        CreateInstallmentsPlanDto.serializer(), InstallmentsResponseDto.serializer(),
    ) { it.installments.toApi() }

    /**
     * Encodes body with the request serializer, decodes the answer with the response serializer,
     * then applies map. An HttpError with code 404 and message "Not Found" becomes a SERVER error
     * with text "HTTP 404: Not Found". Any other result type gives an UNKNOWN error. A decode
     * failure is not caught here, so it reaches the caller, where toDLError turns a
     * SerializationException into PARSING.
     */
    private suspend fun <Q, R> post(path: String, body: Q, request: KSerializer<Q>, response: KSerializer<R>, map: (R) -> Any): IdleState =
        when (val result = client.request(path, HttpMethod.POST, JsonHolder.json.encodeToString(request, body), secured = true)) {
            is SuccessResult -> SuccessOutcome(map(JsonHolder.json.decodeFromString(response, result.response)))
            is HttpError -> FailureResult(DLError("HTTP ${result.code}: ${result.message}", DLErrorType.SERVER))
            else -> FailureResult(DLError(type = DLErrorType.UNKNOWN))
        }

    /**
     * A null plan list stays null rather than becoming empty.
     */
    private fun InstallmentsDto.toApi() = DLInstallments(id, country, amount, currency, bin,
        installments?.map { DLInstallmentsPlan(it.id, it.installments, it.installmentAmount, it.totalAmount) })

    /**
     * Each log event goes to both the JSON event logger and the console logger, each obtained
     * through getInstance with this session's settings.
     */
    override fun handleEvent(event: DLLogEvent) {
        listOf(JsonEventLogger.getInstance(Args2(settings)), ConsoleLogger.getInstance(Args2(settings)))
            .forEach { it.onPayload(event) }
    }

    override fun currentSession(): Settings2 = settings
}
