package com.sydalia.direct.internal

import com.sydalia.direct.api.DLCardBrand

/**
 * The card brands of a country, read from [CountryRegistry].
 */
internal class n {
    companion object {
        fun a(countryCode: String): List<DLCardBrand> = CardBrandMapper.findCardBrands(countryCode)
    }
}
