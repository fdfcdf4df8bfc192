package com.sydalia.direct.api

/**
 * Only type and installments may be absent; bin, brand and country are always required.
 */
data class DLBinInfo(
  // BIN identifier
  val bin: String,

  // Brand name
  val brand: String,

  // Card type
  val type: String? = null,

  // Country code
  val country: String,

  // Installments plans for this card BIN (if applicable)
  val installments: DLInstallments? = null,
)
