package com.sydalia.direct.internal

import com.sydalia.direct.api.DLBrandImage
import com.sydalia.direct.api.DLCardBrand
import com.sydalia.direct.api.DLCardCode
import com.sydalia.direct.api.DLImageDensity
import com.sydalia.direct.api.DLImageSize

internal object CardBrandMapper {
    /**
     * Unknown country codes yield an empty list rather than null or an error.
     */
    fun findCardBrands(code: String): List<DLCardBrand> {
        // Matching ignores case and takes the first country found, so "br" and "BR" resolve alike.
        val country = CountryRegistry.countries.find { it.code.equals(code, ignoreCase = true) }
        return country?.cards?.map { card ->
            DLCardBrand(
                identifier = card.identifier,
                niceName = card.niceName,
                images = card.images.map { image ->
                    DLBrandImage(
                        density = when (image.density) {
                            LogoDensity.LDPI -> DLImageDensity.LDPI
                            LogoDensity.MDPI -> DLImageDensity.MDPI
                            LogoDensity.HDPI -> DLImageDensity.HDPI
                            LogoDensity.XHDPI -> DLImageDensity.XHDPI
                            LogoDensity.XXHDPI -> DLImageDensity.XXHDPI
                            LogoDensity.XXXHDPI -> DLImageDensity.XXXHDPI
                            LogoDensity.SVG -> DLImageDensity.SVG
                        },
                        size = when (image.size) {
                            LogoSize.SMALL -> DLImageSize.SMALL
                            LogoSize.MEDIUM -> DLImageSize.MEDIUM
                            LogoSize.LARGE -> DLImageSize.LARGE
                        },
                        background = image.background,
                        url = image.url,
                    )
                },
                pattern = card.patterns,
                excludePattern = card.excludePattern,
                validation = card.validation,
                gaps = card.gaps,
                lengths = card.lengths,
                code = DLCardCode(
                    name = card.code.name,
                    lengths = card.code.lengths,
                ),
            )
        } ?: emptyList()
    }
}
