package com.sydalia.direct.internal;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * Only static fields here; the class is abstract and never instantiated in this code.
 */
public abstract class CountryRegistry {

    /**
     * Kotlin's mutableSetOf keeps insertion order, so iteration runs from AR to GLOBAL.
     */
    public static final Set<Country> countrySet = SetsKt.mutableSetOf(
            new Country(
                    "AR",
                    "Argentina",
                    CardBrandRegistry.cardBrands
            ),
            new Country(
                    "BR",
                    "Brazil",
                    CardBrands.brands
            ),
            new Country(
                    "CL",
                    "Chile",
                    CardSchemes.cardSchemes
            ),
            new Country(
                    "CO",
                    "Colombia",
                    CardSchemes2.cardSchemes
            ),
            new Country(
                    "EG",
                    "Egypt",
                    CardSchemeDefaults.cardSchemes
            ),
            new Country(
                    "MA",
                    "Marocco",
                    CardSchemeDefaultsLite.cardSchemes
            ),
            new Country(
                    "MX",
                    "Mexico",
                    CardBrandRegistry2.cardBrands
            ),
            new Country(
                    "NG",
                    "Nigeria",
                    PaymentMethodRegistry.paymentMethods
            ),
            new Country(
                    "PE",
                    "Peru",
                    CardBrands2.brands
            ),
            new Country(
                    "PY",
                    "Paraguay",
                    CardBrands3.brands
            ),
            new Country(
                    "UY",
                    "Uruguay",
                    CardSchemes3.schemes
            ),
            new Country(
                    "GLOBAL",
                    "Global",
                    CardSchemeRegistry.schemes
            )
    );
    /**
     * Refers to the very same set object, so a change made through either field shows in both.
     */
    public static final Set<Country> countries = countrySet;
    /**
     * Null until some code assigns it; nothing here sets it.
     */
    public static String selectedCountry;

}
