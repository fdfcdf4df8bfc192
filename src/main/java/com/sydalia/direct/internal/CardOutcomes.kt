package com.sydalia.direct.internal

import com.sydalia.direct.api.DLError
import com.sydalia.direct.api.DLErrorType
import kotlinx.serialization.SerializationException
import java.io.IOException

/** Outcome of a card repository call. */
internal sealed class IdleState : BaseCardConfig()

internal class SuccessOutcome(val value: Any?) : IdleState()

/** [error] is the [DLError] to hand to the caller. */
internal class FailureResult(val error: Any?) : IdleState()

internal typealias Success = SuccessOutcome
internal typealias Error = FailureResult

/** Receives the BIN info outcome and, when installments were asked for, their outcome. */
internal typealias InstallmentsCallback = (BaseCardConfig, BaseCardConfig?) -> Unit

/** Receives a failure: a [DLError] or the Throwable that ended the call. */
internal typealias ErrorCallback = (Any?) -> Unit

/** The [DLError] for a failure handed to an error callback. */
internal fun Any?.toDLError(): DLError = when (this) {
    is DLError -> this
    is IOException -> DLError(message, DLErrorType.NETWORK)
    is SerializationException -> DLError(message, DLErrorType.PARSING)
    is Throwable -> DLError(message, DLErrorType.UNKNOWN)
    else -> DLError(this?.toString(), DLErrorType.UNKNOWN)
}
