/*
 * Wraps a CardRepository built from the API key, country code and test flag, and runs each request
 * as a coroutine launched in its scope c. Both public methods return at once and report back only
 * through their onSuccess and onError callbacks, with errors converted to DLError by toDLError.
 * BIN lookups go through InstallmentsFlow, and tokenization goes through CardDataRequest.
 */
package com.sydalia.direct

import com.sydalia.direct.api.DLBinInfo
import com.sydalia.direct.api.DLCardData
import com.sydalia.direct.api.DLCardToken
import com.sydalia.direct.api.DLError
import com.sydalia.direct.internal.BinInfoCallbackLambda
import com.sydalia.direct.internal.CardDataRequest
import com.sydalia.direct.internal.CardRepository
import com.sydalia.direct.internal.FailureResult
import com.sydalia.direct.internal.InstallmentsFlow
import com.sydalia.direct.internal.Settings2
import com.sydalia.direct.internal.toDLError
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class DLCardTokenizer @JvmOverloads constructor(
    apiKey: String,
    countryCode: String,
    testMode: Boolean = false,
) {

    /**
     * Spawn a client for the session asynchronous requests.
     */
    private val client = CardRepository(
        Settings2(
            apiKey,
            countryCode,
            testMode,
        )
    )

    /**
     * Requests information about the given BIN.
     *
     * The currency code and amount are optional.
     */
    fun getBinInformation(
        binNumber: String,
        currencyCode: String? = null,
        amount: Double? = null,
        onSuccess: (DLBinInfo) -> Unit,
        onError: (DLError) -> Unit,
    ) {
        this.client.c.launch {
            // A supervisor scope, so a failed fetch reaches the flow's error handling.
            supervisorScope {
                // A missing installments result is replaced with FailureResult(null) before both
                // values reach onSuccess through BinInfoCallbackLambda.
                InstallmentsFlow(
                    service = client,
                    onResult = { binInfo, installments ->
                        BinInfoCallbackLambda(onSuccess, binInfo, installments ?: FailureResult(null)).invoke()
                    },
                    currency = currencyCode,
                    amount = amount,
                    bin = binNumber,
                    onError = { onError(it.toDLError()) },
                ).run(this)
            }
        }
    }

    /**
     * Attempt to tokenize the provided card data.
     */
    fun tokenizeCard(
        card: DLCardData,
        onSuccess: (DLCardToken) -> Unit,
        onError: (DLError) -> Unit,
    ) {
        this.client.c.launch {
            // Here onResult is the error path and is passed on to onError, while onComplete
            // delivers the token to onSuccess after a cast to DLCardToken.
            CardDataRequest(
                service = client,
                onResult = { onError(it.toDLError()) },
                cardData = card,
                onComplete = { onSuccess(it as DLCardToken) },
            ).run()
        }
    }
}
