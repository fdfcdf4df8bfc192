/*
 * Wraps a single token string returned for a card.
 */
package com.sydalia.direct.api

data class DLCardToken(
  val token: String
)
