package com.sydalia.direct.internal

import com.sydalia.direct.api.DLCardBrand

/**
 * The card brands of a country, read from [CountryRegistry].
 */
internal class CountryCardBrands {
    companion object {
        fun brandsOf(countryCode: String): List<DLCardBrand> = CardBrandMapper.findCardBrands(countryCode)
    }
}
