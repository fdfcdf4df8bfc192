/*
 * Syncs country card configurations by fetching a manifest, choosing countries that are missing
 * locally or newer remotely, downloading each one and swapping it into CountryRegistry. Calls run
 * one after another through service.job, because each call joins the previous job and then records
 * its own. Progress goes to service.log and to the optional callback, whose flag is true only on
 * the final message.
 */
package com.sydalia.direct.internal

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

internal suspend fun CoroutineScope.syncCards(
    service: CardSyncService,
    callback: ((log: String, finished: Boolean) -> Unit)?,
) {
    // Wait for a previous sync to finish before starting a new one
    service.job?.join()
    // Records this coroutine's Job so that the next sync call waits for it.
    service.job = coroutineContext.job
    service.log("Sync process started")
    callback?.invoke("Sync process started", false)
    val updateCountries = mutableSetOf<RemoteCountry>()

    // A null manifest ends the sync as failed, and registered countries are matched by code
    // ignoring case.
    service.fetchCardsManifest()?.forEach { remoteCountry ->
        val registeredCountry = CountryRegistry.countries
            .find { it.code.equals(remoteCountry.countryCode, ignoreCase = true) }

        // Only a strictly newer version triggers an update: local 3 against remote 3 is skipped,
        // while remote 4 is fetched.
        if (registeredCountry == null || registeredCountry.version < remoteCountry.version) {
            updateCountries += remoteCountry
        }
    } ?: run {
        service.log("Failed to sync cards data")
        callback?.invoke("Failed to sync cards data", true)
        return
    }

    if (updateCountries.isEmpty()) {
        service.log("Sync process ended: Nothing new to update")
        callback?.invoke("Sync process ended: Nothing new to update", true)
        return
    }

    // A null card fetch skips that country without a log line, and it is not counted.
    var updated = 0
    updateCountries.forEach { remoteCountry ->
        service.fetchCardData(remoteCountry.url)?.let { fetchedCountry ->
            val fetchedCountryCode = fetchedCountry.code

            // The old entry with the same code is removed before the add, so the set keeps one
            // country per code.
            CountryRegistry.countrySet.find {
                it.code.equals(fetchedCountryCode, ignoreCase = true)
            }
                ?.let { CountryRegistry.countrySet.remove(it) }

            CountryRegistry.countrySet += fetchedCountry

            CountryRegistry.selectedCountry = try {
                val updateTime = Calendar.getInstance().time
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(updateTime)
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }

            service.log("Updated ${fetchedCountry.cards.size} cards for ${fetchedCountry.name}")
            callback?.invoke("Updated ${fetchedCountry.cards.size} cards for ${fetchedCountry.name}", false)
            updated++
        }
    }

    // The count includes only countries whose card data was fetched.
    service.log("Sync process ended: Updated $updated countries")
    callback?.invoke("Sync process ended: Updated $updated countries", true)
}
