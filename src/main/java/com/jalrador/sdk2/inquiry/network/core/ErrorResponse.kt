/*
 * Models the error list of a failed call and maps each error's title string to one of a closed set
 * of Error types, with UnknownError for any other title.
 */
package com.jalrador.sdk2.inquiry.network.core

import java.io.Serializable

/** The error body of a failed inquiry API call: `{"errors":[{"title":..,"details":{..}}]}`. */
class ErrorResponse(val errors: List<Error>) {
  /**
   * Serializable, since InternalErrorInfo.NetworkErrorInfo, itself Serializable, holds one.
   */
  sealed class Error : Serializable {
    /**
     * Only this type keeps the error's details. Every other title drops them.
     */
    data class InvalidFieldValueError(val details: Map<String, String>?) : Error()
    data object InconsistentTransitionError : Error()
    data object FieldNotFoundError : Error()
    data object InactiveTemplateError : Error()
    data object InvalidConfigError : Error()
    data object RateLimitExceededError : Error()
    data object TransitionFromTerminalStateError : Error()
    data object UnauthenticatedError : Error()
    /**
     * The result for a null title or any title not listed in from.
     */
    data object UnknownError : Error()

    /**
     * Matching is exact and case-sensitive. For example, "unauthenticated" gives
     * UnauthenticatedError, while "Unauthenticated" or null gives UnknownError.
     */
    companion object {
      /** Maps an error's title as the API sends it to its type. */
      fun from(title: String?, details: Map<String, String>?): Error = when (title) {
        "invalid_field_value" -> InvalidFieldValueError(details)
        "inconsistent_transition" -> InconsistentTransitionError
        "field_not_found" -> FieldNotFoundError
        "inactive_template" -> InactiveTemplateError
        "invalid_config" -> InvalidConfigError
        "rate_limit_exceeded" -> RateLimitExceededError
        "transition_from_terminal_state" -> TransitionFromTerminalStateError
        "unauthenticated" -> UnauthenticatedError
        else -> UnknownError
      }
    }
  }
}
