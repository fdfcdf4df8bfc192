package com.jalrador.sdk2.inquiry.network.dto.ui.styling

import java.io.Serializable

/** A step's styling as the inquiry API sends it (kept as its raw JSON). */
data class StepStyle(val json: String) : Serializable
