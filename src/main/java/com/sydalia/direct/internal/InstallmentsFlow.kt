package com.sydalia.direct.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Runs the two fetches concurrently (BIN info always, installments only when currency and amount
 * are set) and delivers the outcome on the main thread.
 */
internal class InstallmentsFlow(
    private val service: CardRepository,
    private val onResult: InstallmentsCallback,
    private val currency: String?,
    private val amount: Double?,
    private val bin: String,
    private val onError: ErrorCallback?,
) {

    suspend fun run(scope: CoroutineScope) {
        val (binInfo, inst) = try {
            // Started before the second fetch, so both requests run at the same time.
            val dBin = scope.async { service.fetchIdentifyBin(bin) }
            // Without both currency and amount the second fetch is skipped and inst stays null.
            val dInst = if (currency != null && amount != null)
                scope.async { service.dataSource.fetchGetInstallments(bin, currency, amount) } else null

            Pair(dBin.await(), dInst?.await())
        } catch (cause: Throwable) {
            // Failures from either fetch are logged with the session's country, then passed to
            // onError.
            service.handleEvent(ErrorEventFactory.create(cause, service.currentSession().countryCode))
            withContext(Dispatchers.Main) { onError?.invoke(cause) }
            return
        }

        when (binInfo) {
            is Success -> withContext(Dispatchers.Main) { onResult(binInfo, inst) }
            is Error -> withContext(Dispatchers.Main) { onError?.let { ResultDeliveryLambda(it, binInfo).invoke() } }
        }
    }
}
