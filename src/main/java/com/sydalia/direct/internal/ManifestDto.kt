package com.sydalia.direct.internal

import kotlinx.serialization.Serializable

/**
 * The manifest list may be null, so readers must handle having no countries.
 */
@Serializable
internal data class ManifestDto(val manifest: List<RemoteCountry>?)
