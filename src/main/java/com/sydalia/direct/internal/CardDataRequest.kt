/*
 * Runs one card-data fetch through the repository's fetcher and routes the outcome to callbacks on
 * the main dispatcher. Thrown errors and failure results go to onResult, and success values go to
 * onComplete.
 */
package com.sydalia.direct.internal

import com.sydalia.direct.api.DLCardData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CardDataRequest(
  private val service: CardRepository,
  private val onResult: (Any?) -> Unit,
  private val cardData: DLCardData,
  private val onComplete: (Any?) -> Unit,
) {
  suspend fun run() {
    val result = try {
      service.fetcher.fetch(cardData)
    } catch (error: Throwable) {
      // Before the callback runs, a thrown fetch error is also reported as an event tagged with
      // the current session's country.
      service.handleEvent(ErrorEventFactory.create(
        exception = error,
        country = service.currentSession().countryCode,
      ))
      withContext(Dispatchers.Main) {
        onResult(error)
      }
      return
    }
    when (result) {
      is SuccessOutcome -> {
        withContext(Dispatchers.Main) {
          onComplete(result.value)
        }
      }

      is FailureResult -> {
        withContext(Dispatchers.Main) {
          onResult(result.error)
        }
      }
    }
  }
}
