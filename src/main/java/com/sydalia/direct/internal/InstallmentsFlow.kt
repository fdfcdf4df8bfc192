package com.sydalia.direct.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Runs the two fetches concurrently (the second only when country and amount are set)
 * and delivers the outcome on the main thread.
 */
internal class InstallmentsFlow(
    private val service: CardRepository,
    private val onResult: InstallmentsCallback,
    private val country: String?,
    private val amount: Double?,
    private val currency: String,
    private val onError: ErrorCallback?,
) {

    suspend fun run(scope: CoroutineScope) {
        try {
            // Started before the second fetch, so both requests run at the same time.
            val dInst = scope.async { service.fetchGetInstallments(currency) }
            // Without both country and amount the second fetch is skipped and bin stays null.
            val dBin = if (country != null && amount != null)
                scope.async { service.dataSource.fetchIdentifyBin(currency, country, amount) } else null

            val inst = dInst.await()
            val bin = dBin?.await()

            when (inst) {
                is Success -> withContext(Dispatchers.Main) { onError?.invoke(inst, bin) }
                is Error -> withContext(Dispatchers.Main) { onResult(inst) }
            }

        } catch (cause: Throwable) {
            // Failures from either fetch, or thrown by a callback, are logged with the session id,
            // then passed to onResult.
            service.handleEvent(ErrorEventFactory.create(cause, service.currentSession().sessionId))
            withContext(Dispatchers.Main) { onResult(cause) }
        }
    }
}
