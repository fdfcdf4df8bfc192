/*
 * Pairs an error type with an optional debug message.
 */
package com.sydalia.direct.api

data class DLError(
  val debugMessage: String? = null,
  val type: DLErrorType
) {
  /**
   * Builds an error of the given type with a null debug message.
   */
  constructor(type: DLErrorType): this(null, type)
}
