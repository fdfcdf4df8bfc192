/*
 * Finds the card brands registered for a country in CountryRegistry and converts each internal
 * card definition into a public DLCardBrand. Image density and size enums are translated
 * one-to-one into their public DL counterparts. Patterns, gaps, lengths and security-code data are
 * passed through unchanged.
 */
package com.sydalia.direct.internal

import com.sydalia.direct.api.DLBrandImage
import com.sydalia.direct.api.DLCardBrand
import com.sydalia.direct.api.DLCardCode
import com.sydalia.direct.api.DLImageDensity
import com.sydalia.direct.api.DLImageSize

internal object CardBrandMapper {
    /**
     * Returns an empty list when no country matches the code, so callers never receive null.
     */
    fun findCardBrands(code: String): List<DLCardBrand> {
        // Matching ignores case, so "us" and "US" find the same entry; find keeps only the first
        // match when codes repeat.
        val country = CountryRegistry.countries.find { it.code.equals(code, ignoreCase = true) }
        // Field names differ between the two models: card.length feeds lengths and card.code.size
        // feeds DLCardCode.lengths.
        return country?.cards?.map { card ->
            DLCardBrand(
                identifier = card.type,
                niceName = card.niceType,
                images = card.images.map { image ->
                    DLBrandImage(
                        density = when (image.density) {
                            // This when is an exhaustive expression over the enum, so a new
                            // IconDensity constant without a branch here fails to compile.
                            IconDensity.LDPI -> DLImageDensity.LDPI
                            IconDensity.MDPI -> DLImageDensity.MDPI
                            IconDensity.HDPI -> DLImageDensity.HDPI
                            IconDensity.XHDPI -> DLImageDensity.XHDPI
                            IconDensity.XXHDPI -> DLImageDensity.XXHDPI
                            IconDensity.XXXHDPI -> DLImageDensity.XXXHDPI
                            IconDensity.SVG -> DLImageDensity.SVG
                        },
                        size = when (image.size) {
                            // IconStyle maps to DLImageSize by identical constant names, with the
                            // same exhaustiveness requirement as the density mapping.
                            IconStyle.SMALL -> DLImageSize.SMALL
                            IconStyle.MEDIUM -> DLImageSize.MEDIUM
                            IconStyle.LARGE -> DLImageSize.LARGE
                        },
                        background = image.background,
                        url = image.url,
                    )
                },
                patterns = card.patterns,
                excludePattern = card.excludePattern,
                validation = card.validation,
                gaps = card.gaps,
                lengths = card.length,
                code = DLCardCode(
                    name = card.code.name,
                    lengths = card.code.size,
                ),
            )
        } ?: emptyList()
    }
}
