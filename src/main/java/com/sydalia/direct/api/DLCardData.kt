/*
 * Carries a card's holder name, number, CVV, and expiration month and year.
 */
package com.sydalia.direct.api

data class DLCardData(
  val holderName: String,
  val cardNumber: String,
  val cvv: String,
  val expirationMonth: Int,
  val expirationYear: Int
)
