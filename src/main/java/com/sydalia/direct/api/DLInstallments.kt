package com.sydalia.direct.api

/**
 * The plans list is nullable, so callers must handle null as well as empty.
 */
data class DLInstallments(
  // Reference id
  val id: String,

  // Country code
  val country: String,

  // Amount
  val amount: Double,

  // Currency
  val currency: String,

  // Card BIN
  val bin: String,

  // Installments plans
  val installments: List<DLInstallmentsPlan>?
)
