/*
 * Captures a repository and a country code, and invoke suspends on the repository fetcher's fetch
 * for that code.
 */
package com.sydalia.direct.internal

internal class FetchLambda(
    @JvmField val repository: CardRepository,
    @JvmField val countryCode: String
) {
    public final suspend fun invoke(): Any? {
        return repository.fetcher.fetch(countryCode);
    }
}
