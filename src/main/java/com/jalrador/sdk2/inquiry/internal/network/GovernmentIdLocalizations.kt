package com.jalrador.sdk2.inquiry.internal.network

import com.jalrador.sdk2.inquiry.governmentid.GovernmentIdWorkflow
import com.jalrador.sdk2.inquiry.network.dto.NextStep

/** The step's texts for [countryCode], with the host's locale overrides in priority order. */
internal fun NextStep.GovernmentId.Localizations.to(
  countryCode: String,
  localizationOverrides: List<String>?,
): GovernmentIdWorkflow.Localization = GovernmentIdWorkflow.Localization(countryCode, texts, localizationOverrides)
